/*
 * Collects keyword search results for a query: each search string is paired with the keywords
 * found for it, and keyword combinations are kept in a separate list. Callers fill both lists
 * through add and addKWCombination(s), then read them back by index or as an array. The results
 * can be turned into an XML document or into a space-joined string.
 */
package edu.pelvolix.kbs.keywords;

import java.util.ArrayList;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.javatuples.Pair;

public class KeywordResults {

	public static String mTUNamespace = "http://www.kr.tuwien.ac.at/myits/kw/1.0";
	
	/**
	 * Keeps insertion order, and each position is one search string with its keyword list, so
	 * size, getSearchString and getKeywords share the same indices.
	 */
	ArrayList<Pair<String,ArrayList<String>>> mSearchStrings = new ArrayList<Pair<String,ArrayList<String>>>();
	
	ArrayList<String> mCombinations = new ArrayList<String>();
	
	public boolean mIsSpatialPredicate;
	
	public KeywordResults(){}
	public KeywordResults(boolean isSpatialPredicate){
		this();
		mIsSpatialPredicate = isSpatialPredicate;
	}
	@Override
	public String toString(){
		// Joins the first keyword of each search string with single spaces and skips entries with
		// no keywords, so keyword lists ["a","b"], [] and ["c"] give "a c".
		String ret = "";
		for (int i=0;i<mSearchStrings.size();i++)
		{
			Pair<String,ArrayList<String>> search = mSearchStrings.get(i);
			ArrayList<String> vals = search.getValue1();
			if (vals.size()>0)
			{
				if (ret.length()>0)
					ret += " ";
				ret += vals.get(0);
			}
		}
		return ret;
	}
	
	public String serializeToXml() {
		// Every element is created in the same namespace with the tuw prefix, and XOM requires
		// that a prefixed name have a namespace.
		Element root = new Element("tuw:Results",mTUNamespace);
		 
		Element searchstrings = new Element("tuw:searchstrings",mTUNamespace);
		root.appendChild(searchstrings);
		for (int i=0;i<mSearchStrings.size();i++)
		{
			Pair<String,ArrayList<String>> search = mSearchStrings.get(i);
			
			Element sel = new Element("tuw:searchstring",mTUNamespace);
			sel.appendChild(search.getValue0());
			
			// A search string is marked valid="true" only when at least one keyword was found for
			// it.
			boolean isValid = search.getValue1().size()>0;
			
			Attribute valid = new Attribute("valid",Boolean.toString(isValid));
			sel.addAttribute(valid);
			searchstrings.appendChild(sel);
		}
		
		Element keywords = new Element("tuw:keywords",mTUNamespace);
		root.appendChild(keywords);
		for (int i=0;i<mCombinations.size();i++)
		{
			String comb = mCombinations.get(i);
			
			Element kw = new Element("tuw:keyword",mTUNamespace);
			kw.appendChild(comb);
			keywords.appendChild(kw);
		}
		
		Document doc = new Document(root);
		return doc.toXML();
	}
	
	/**
	 * The keyword list is stored as given, not copied, and it must not be null because toString
	 * and serializeToXml call size on it.
	 */
	public void add(String searchString, ArrayList<String> kws)
	{
		mSearchStrings.add(new Pair(searchString, kws));
	}
	public void addKWCombination(String comb)
	{
		mCombinations.add(comb);
	}
	public void addKWCombinations(ArrayList<String> combs)
	{
		mCombinations.addAll(combs);
	}
	public int size(){
		return mSearchStrings.size();
	}
	public boolean isSpatialPredicate(){
		return mIsSpatialPredicate;
	}
	
	public String getSearchString(int pos)
	{
		return mSearchStrings.get(pos).getValue0();
	}
	public ArrayList<String> getKeywords(int pos)
	{
		return mSearchStrings.get(pos).getValue1();
	}
	public String[] getCombinations()
	{
		// Returns a new array, so changing it does not touch the stored list.
		return mCombinations.toArray(new String[mCombinations.size()]);
	}
	
	public void setCombinations(ArrayList<String> newCombinations){
		// Stores the caller's list itself, so later addKWCombination calls add to that same list.
		mCombinations = newCombinations;
	}
}

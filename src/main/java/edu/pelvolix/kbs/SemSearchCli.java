/*
 * Runs one command-line job chosen by the -c argument and prints the wall-clock time before and
 * after it. The route-search cases (NR, VIA, LDM) build an ISemSearch from the query, start point
 * and time limit, then call setStartCal and evalQuery once all arguments are parsed. GEN_KW and
 * TEST_KW run at once inside the dispatch and leave the search null, so only the end time follows
 * them. MEET also builds nothing. Exceptions from keyword generation or query evaluation are
 * printed, and the program still reaches the end time.
 */
package edu.pelvolix.kbs;

import edu.pelvolix.kbs.keywords.KeywordGenerator;
import edu.pelvolix.kbs.keywords.KeywordResults;
import edu.pelvolix.kbs.ldm.SemSearchLDM;
import edu.pelvolix.kbs.search.ISemSearch;
import edu.pelvolix.kbs.search.SemSearch;
import edu.pelvolix.kbs.search.SemSearchNR;
import edu.pelvolix.kbs.search.SemSearchVIA;
import edu.pelvolix.kbs.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SemSearchCli {
	public static String PropertiesFileName = "config.properties";
	
	/**
	 * SemSearchCli command line parameters. 
	 * -c 		use case (NR, VIA, LDM, MEET, GEN_KW=generate keywords, TEST_KW=keyword-based search)
	 * -k 		using keywords
	 * -l 		logging; for TEST_KW the length passed to the keyword generator
	 * -p    	starting point of route
	 * -q 		query text
	 * -r1 		timeLimit 
	 * 
	 * run SemSearchCli -c=LDM -k=true -l=false -q=museum -p=48.2365,16.380
	 * 
	 */	
	public static void main(String[] args) 
	{
		Calendar cal1 = Calendar.getInstance();
		System.out.println("Start: " + cal1.getTime().toString()); 
		
		// Taken before argument parsing and handed to the search through setStartCal, so the value
		// includes setup time.
		long start = System.nanoTime();
		ISemSearch search = null;
		
		String useCase = Util.getValueFromArgs(args, "c");
		boolean useKeyword = Util.getBoolFromArgs(args, "k");
		boolean log = Util.getBoolFromArgs(args, "l");
		String query = Util.getValueFromArgs(args, "q");
		String from = Util.getValueFromArgs(args, "p");
		String limit = Util.getValueFromArgs(args, "r1");
		// Used when -r1 is absent; a non-numeric -r1 makes Integer.valueOf throw
		// NumberFormatException.
		int timeLimit = 600;
		if (limit != null)
		{
			timeLimit = Integer.valueOf(limit);
		}
		
		if (useCase == null)
		{
			throw new RuntimeException("Please choose either NR, VIA, LDM.");
		}
		else if (useCase.equals("NR"))
		{
			// NR must match exactly, but the later cases only need to appear in the value, and the
			// first match wins. For example, "VIA_LDM" goes to SemSearchVIA.
			search = new SemSearchNR(query, from, SemSearch.Router_Modality_Foot, timeLimit, null, null, new HashMap<String, String>());
		}
		else if (useCase.contains("VIA"))
		{
			search = new SemSearchVIA(query, from, SemSearch.Router_Modality_Foot, timeLimit, null, log, true, null, new HashMap<String, String>());
		}
		else if (useCase.contains("LDM"))
		{
			search = new SemSearchLDM(query, from, SemSearch.Router_Modality_Foot, timeLimit, null, null, new HashMap<String, String>());
		}
		else if (useCase.contains("MEET"))
		{
			// No search is built for this case, so only the start and end times are printed.
			search = null;
		}
		else if (useCase.contains("GEN_KW"))
		{
			KeywordGenerator gen = null;

			try 
			{
				gen = new KeywordGenerator();
				gen.initKeywords();
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
			}		
		}
		else if (useCase.contains("TEST_KW"))
		{
			// Here -l is read as an integer length rather than a boolean. A missing or non-numeric
			// value makes parseInt throw NumberFormatException.
			int len = Integer.parseInt(Util.getValueFromArgs(args, "l"));
			testKeywords(len);
		}
		
		// Only the NR, VIA and LDM branches leave a search here. Every other use case, including
		// an unmatched one, skips evaluation.
		if (search != null)
		{
			try {
				search.setStartCal(start);
				search.evalQuery(useKeyword);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();			
			}
		}
		
		Calendar cal2 = Calendar.getInstance();
		System.out.println("End: " + cal2.getTime().toString());
	}
	
	/**
	 * Reads one line from standard input and passes its space-separated words to the generator. It
	 * prints each search string with its capitalized keywords, then all keyword combinations. It
	 * returns without output if the generator cannot be built or no line is read.
	 */
	private static void testKeywords(int len)
	{
		KeywordGenerator gen;
		String inputString = null;
		gen = null;
		
		try 
		{
			gen = new KeywordGenerator();				
		} 
		catch (Exception e) 
		{				
			e.printStackTrace();
			return;
		}
			
		System.out.println("Enter Keyword:");			
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			// If the read fails, inputString stays null and the check below returns.
			inputString = br.readLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		if (inputString == null)
			return;
				
		// Splitting on a single space means two adjacent spaces yield an empty word.
		String[] inputs = inputString.split(" ");		
		
		KeywordResults kwds = gen.getKeywords(inputs, len, true);
		
		for (int i = 0; i < kwds.size(); i++)
		{
			String searchStr = kwds.getSearchString(i);
			
			System.out.println("Keywords for " + searchStr + ":");
						
			ArrayList<String> kws = kwds.getKeywords(i); 
			for (int j = 0; j < kws.size(); j++)
			{
				System.out.println(WordUtils.capitalize(kws.get(j)));
			}				
			System.out.println();
		}
		
		System.out.println("Keywords combinations: ");
		
		String[] combs = kwds.getCombinations();
		for (int i = 0; i < combs.length; i++) 
		{
			System.out.println(combs[i]);
		}
	}	
}

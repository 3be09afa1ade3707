/*
 * Builds a keyword index in Redis from a knowledge base and answers autocompletion and
 * keyword-combination queries against it. initKeywords clears the keys, then stores label
 * prefixes, label-to-URI maps, asserted concepts, concept reachability and inclusion edges, and
 * role/domain entries per range. getKeywords completes search strings by prefix lookup in a sorted
 * set and can hand the results to combineKeywords, which groups them at spatial-predicate keywords
 * and joins reachable keywords into phrases. All methods share one Jedis connection and the key
 * names in the static fields, so lookups find nothing until the index has been built in the same
 * Redis database.
 */
package edu.pelvolix.kbs.keywords;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.dl.DLKBLoader;
import edu.pelvolix.kbs.search.QueryRewritter;
import edu.pelvolix.kbs.search.SemSearch;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLObjectProperty;

import redis.clients.jedis.Jedis;

public class KeywordGenerator {

	protected static String JedisKeyNames = "Kw_Names";
	protected static String JedisKeyMaps = "Kw_Uris";
	protected static String JedisKeyConceptAsserts = "Kw_ConceptAssertions";
	protected static String JedisKeyTransClosGraph = "Kw_TransClosGraph";
	protected static String JedisKeyConceptInclusions = "Kw_ConceptInclusions";
	protected static String JedisKeyObjRolesDomainForRange = "Kw_ObjRolesDomainForRange";

	/**
	 * Appended only to complete labels in the sorted set, which separates full names from the bare
	 * prefixes stored beside them.
	 */
	private static char PrefixTermination = 31;

	protected Jedis mJedis = new Jedis("localhost");
	protected DLKBLoader mKBloader = new DLKBLoader();
	protected String mGeoConceptsKB;

	public KeywordGenerator() throws Exception {
		try {
			// Probes the connection; a failure is swallowed, so an unreachable server only shows
			// up at the first real call.
			mJedis.dbSize();
		} catch (Exception e) {
		}
		
		Properties properties = new Properties();

		// A missing properties file becomes a checked Exception; a missing geokbfile entry leaves
		// mGeoConceptsKB null.
		try (FileInputStream in = new FileInputStream(SemSearchCli.PropertiesFileName)) {
			properties.load(in);
			mGeoConceptsKB = properties.getProperty("geokbfile");
		} catch (IOException e) {
			throw new Exception(
					"Property file in execution path is missing.", e);
		}
		
	}

	/**
	 * Clearing first matters because the graph counters are incremented and role entries appended.
	 * TBox runs before ABox, and both skip labels already mapped, so a label shared by a concept
	 * and an individual keeps the TBox URI.
	 */
	public void initKeywords() {
		clearKeywords();
		generateTBoxFullNames(true);
		generateABoxFullNames();
	}

	/**
	 * Strings of one character or fewer are dropped and get no entry in the results. With
	 * combineKeywords false, a completion that contains the next search string absorbs it. For
	 * example, ["main", "station"] with the completion "main station" yields that single solution,
	 * and "station" is not looked up.
	 */
	public KeywordResults getKeywords(String[] searchStrings, int length,
			boolean combineKeywords) {
		KeywordResults results = new KeywordResults();
		
		for (int i = 0; i < searchStrings.length; i++) {
			String searchStr = searchStrings[i];
			ArrayList<String> solutions = new ArrayList<String>();
			
			if (searchStr.length() > 1) {
				solutions = completeKeywords(searchStr, length);
				
				if (!combineKeywords) {
					
					if ((i+1) < searchStrings.length) {
						String singleSol = null;
						String tempSearch = searchStrings[i+1].toLowerCase();
						
						for (String tempSol : solutions) {
							if(tempSol.contains(tempSearch)) {
								singleSol = tempSol;
								break;
							}
						}
						
						if (singleSol != null) {
							solutions.clear();
							solutions.add(singleSol);
							// Consumes the next search string, since the chosen completion already
							// covers it.
							i++;
						}
					}
				}
				
				results.add(searchStr, solutions);
			}
		}

		if (combineKeywords) {
			combineKeywords(results);
		}
		
		return results;
	}

	public void generateABoxFullNames() {
		mKBloader.loadKB(mGeoConceptsKB);

		ArrayList<Pair<String, String>> individuals = mKBloader
				.getABoxIndividualLabels();
		System.out.println("Fill ABox search string:");

		FillStringsToRedis(individuals, true);

		ArrayList<Pair<String, String>> conceptAsserts = mKBloader
				.getConceptAssertions();
		for (Pair<String, String> pair : conceptAsserts) {
			// Only the first asserted concept per individual is kept, which is the one
			// getAssertedConept later returns.
			if (!mJedis.hexists(JedisKeyConceptAsserts, pair.getValue0())) {
				mJedis.hset(JedisKeyConceptAsserts, pair.getValue0(),
						pair.getValue1());
			}
		}
	}

	public void generateTBoxFullNames(boolean log) {
		mKBloader.loadKB(mGeoConceptsKB);

		ArrayList<Pair<String, String>> individuals = mKBloader
				.getTBoxConceptsRoleLabels();
		System.out.println("Fill TBox search strings:");
		FillStringsToRedis(individuals, true);
		
		
		Set<OWLClass> concepts = mKBloader.getTBoxConcepts();
		Set<OWLObjectProperty> objRoles = mKBloader.getTBoxObjectRoles();
		
		for (OWLObjectProperty role : objRoles) {
			ArrayList<String> domains = mKBloader.getDomainsOfObjectRole(role);
			ArrayList<Pair<String, Integer>> ranges = mKBloader.getRangesOfObjectRole(role);
			String roleUri = mKBloader.getShortUriForObjectRole(role);
			
			for (int i = 0; i < ranges.size(); i++) {
				Pair<String, Integer> ran = ranges.get(i);
				for (int j = 0; j < domains.size(); j++) {
					String domUri = domains.get(j);
					// Stored as "role;domain;level", which getSortedDomainObjRolesForRange splits.
					// Each hset appends to the earlier entries for the same range.
					String role_range = roleUri + ";" + domUri + ";" + ran.getValue1();
					String earlier = mJedis.hget(JedisKeyObjRolesDomainForRange, ran.getValue0());
					mJedis.hset(JedisKeyObjRolesDomainForRange, ran.getValue0(), earlier == null ? role_range : earlier + ";" + role_range); 
				}
			}
		}
		
		// For each concept, every reachable concept adds an edge "concept_other" to the
		// reachability hash. Readers only test whether a field exists, so the counter values do
		// not matter.
		for (OWLClass cls1 : concepts) {
			String concept1Uri = SemSearch.DefaultNamespacePrefixTBox + ":" + cls1.getIRI().getFragment();
			HashMap<String, Integer> reachableConcepts = new HashMap<String, Integer>();
			mKBloader.getConnectedConceptUris(reachableConcepts, cls1);
			mKBloader.getConnectedConceptToSuperConceptUris(reachableConcepts, cls1);
			
			for (String key : reachableConcepts.keySet()) {
				String idUris = concept1Uri + "_" +  key;
				mJedis.hincrBy(JedisKeyTransClosGraph, idUris, 1L);
				if (log) {
					System.out.println(concept1Uri + " -> " + key);
				}
			}
			
			// Fills the inclusion hash, which checkConceptInclusion reads in the pairwise loop
			// below, so this loop must finish first.
			HashMap<String, String> superConcepts = new HashMap<String, String>();
			mKBloader.getSuperConceptUris(superConcepts, cls1);
			for (String key : superConcepts.keySet()) {
				String idUris = concept1Uri + "_" +  key;
				mJedis.hincrBy(JedisKeyConceptInclusions, idUris, 1L);
				if (log) {
					System.out.println(concept1Uri + " -> " + key);
				}
			}
		}
		
		// Checks every ordered pair of distinct concepts, so the work grows with the square of the
		// concept count. A pair gets a reachability edge when the rewriter's first result is the
		// base building concept or is included in it.
		QueryRewritter rewrt = new QueryRewritter();
		for (OWLClass cls1 : concepts) {
			String concept1Uri = SemSearch.DefaultNamespacePrefixTBox + ":" + cls1.getIRI().getFragment();
			
			for (OWLClass cls2 : concepts) {
				String concept2Uri = SemSearch.DefaultNamespacePrefixTBox + ":" + cls2.getIRI().getFragment();
				
				// Reference comparison is enough here because both loops iterate the same set
				// instance.
				if (cls1 == cls2) {
					continue;
				}
				
				Triplet<String, String, String> ret = rewrt.optimizeSpatialFeatureForTwoRoles(this, concept1Uri, concept2Uri);
				if (ret != null) {
					if (ret.getValue0().equals(QueryRewritter.BaseConceptBuilding) || checkConceptInclusion(ret.getValue0(), QueryRewritter.BaseConceptBuilding)) {
						String idUris = concept1Uri + "_" + concept2Uri;
						mJedis.hincrBy(JedisKeyTransClosGraph, idUris, 1L);
						if (log) {
							System.out.println(concept1Uri + " -> " + concept2Uri);
						}
	
					}
				}
			}
		}
	}
	
	/**
	 * hmget with one field returns a one-element list holding null when the range is absent, so
	 * the result is then empty. Values hold entries of three ';' parts each, the third an int.
	 */
	public ArrayList<SimpleConceptRoleLevel> getSortedDomainObjRolesForRange(String conceptForRange) {
		List<String> objecRolesDomains = mJedis.hmget(JedisKeyObjRolesDomainForRange, conceptForRange);
		ArrayList<SimpleConceptRoleLevel> results = new ArrayList<SimpleConceptRoleLevel>();
			
		for (String objRolesDom : objecRolesDomains) {
			if (objRolesDom == null) {
				continue;
			}
			String[] vals = objRolesDom.split(";");
			// Reads whole triples only; "a;b;1;c;d;0" gives two entries, and a trailing incomplete
			// group is ignored.
			for (int k = 0; k + 2 < vals.length; k += 3) {
				SimpleConceptRoleLevel res = new SimpleConceptRoleLevel(vals[k], vals[k + 1], Integer.parseInt(vals[k + 2]));
				results.add(res);
			}
		}
		
		if (results.size() > 0) {
			// Ordering comes entirely from LevelComparator.
			Collections.sort(results, new SimpleConceptRoleLevel.LevelComparator());
		}
		
		return results;
	}

	/**
	 * Removes only the six index keys; other data in the Redis database stays, unlike flushRedis.
	 */
	public void clearKeywords() {
		if(mJedis.exists(JedisKeyNames)) {
			mJedis.del(JedisKeyNames);
		}
		if(mJedis.exists(JedisKeyMaps)) {
			mJedis.del(JedisKeyMaps);
		}
		if(mJedis.exists(JedisKeyTransClosGraph)) {
			mJedis.del(JedisKeyTransClosGraph);
		}
		if(mJedis.exists(JedisKeyConceptAsserts)) {
			mJedis.del(JedisKeyConceptAsserts);
		}
		if(mJedis.exists(JedisKeyConceptInclusions)) {
			mJedis.del(JedisKeyConceptInclusions);
		}
		if(mJedis.exists(JedisKeyObjRolesDomainForRange)) {
			mJedis.del(JedisKeyObjRolesDomainForRange);
		}
		
		System.out.println("Keyword index cleared...");
	}

	/**
	 * flushAll empties every database on the server, not just the one this connection uses.
	 */
	public void flushRedis(boolean onlyActualDB) {
		if (onlyActualDB) {
			mJedis.flushDB();
		} else {
			mJedis.flushAll();
		}
	}
	
	/**
	 * Takes the first keyword of each non-empty result and maps it to its URI, dropping labels
	 * without one. When the next result's first keyword is contained in this one, that next result
	 * is skipped. For example, "main station" followed by "station" yields one URI.
	 */
	public String[] getUrisFromSearchStrings(KeywordResults searchResults) {
		ArrayList<String> results = new ArrayList<String>();
		
		boolean skipNext = false;
		for (int i = 0; i < searchResults.size(); i++) {
			ArrayList<String> kws = searchResults.getKeywords(i);
			if (kws.size() == 0) {
				continue;
			}
			
			// The flag is set only after a URI was found, and empty results are passed over before
			// it is read, so the next non-empty result is the one skipped.
			if (skipNext) {
				skipNext = false;
				continue;
			}
			
			String kw = kws.get(0);
			
			String uri = getUriForLabel(kw);
			if (uri != null) {
				results.add(uri);
				
				if ((i+1) < searchResults.size()) {
					ArrayList<String> kws2 = searchResults.getKeywords(i+1);
					if (kws2.size() > 0) {
						if (!kw.contains(kws2.get(0)))  {
							continue;
						}
						
						skipNext = true;
					}
				}
			}
		}
		
		return results.toArray(new String[results.size()]);
	}
	
	/**
	 * Splits the results into groups at each keyword whose URI is a spatial predicate. That
	 * keyword forms a one-entry group flagged as spatial, and the keywords before it close the
	 * current group. Each group is combined on its own, the first contributing group's
	 * combinations seed the list, and every later group's first combination is appended to each
	 * entry. For example, {"cafe park", "cafe"}, {"near"} and {"station"} give "cafe park near
	 * station" and "cafe near station".
	 */
	public void combineKeywords(KeywordResults search) {
		ArrayList<KeywordResults> searchGroups = new ArrayList<KeywordResults>();
		KeywordResults actualGroup = new KeywordResults();
		
		for (int i = 0; i < search.size(); i++) {
			String searchString = search.getSearchString(i);
			ArrayList<String> singleKws = search.getKeywords(i);

			boolean isSpatialPredicate = false;
			for (int j = 0; j < singleKws.size(); j++) {
				String kwName = singleKws.get(j);

				if (kwName == null) {
					continue;
				}
				
				String kwUri = mJedis.hmget(JedisKeyMaps, kwName).get(0);
				if (SpatialPredicatesMyITS.hasSpatialPredicate(kwUri)) {
					searchGroups.add(actualGroup);
					KeywordResults spatialGroup = new KeywordResults(true);
					spatialGroup.add(searchString, new ArrayList<String>(
							Arrays.asList(new String[] { kwName })));
					searchGroups.add(spatialGroup);
					actualGroup = new KeywordResults();
					isSpatialPredicate = true;
					break;
				}
			}
			
			if (!isSpatialPredicate) {
				actualGroup.add(searchString, singleKws);
			}
		}
		
		if ((actualGroup != null) && !actualGroup.isSpatialPredicate()) {
			searchGroups.add(actualGroup);
		}
		
		if (searchGroups.size() > 1) {
			ArrayList<String> combinations = null;
			for (int i = 0; i < searchGroups.size(); i++) {
				KeywordResults searchGroup = searchGroups.get(i);
				combineKeywordsPartly(searchGroup);
				
				// Groups that produce no combinations, such as an empty group before a leading
				// spatial predicate, contribute nothing.
				if (searchGroup.getCombinations().length == 0) {
					continue;
				}
				
				if (combinations != null) {
					for (int j = 0; j < combinations.size(); j++) {
						String tempVal = combinations.get(j);
						combinations.set(j, tempVal + " " + searchGroup.getCombinations()[0]);
					}
				} else {
					combinations = new ArrayList<String>(Arrays.asList(searchGroup.getCombinations()));
				}
			}
			search.setCombinations(combinations);
		} else {
			combineKeywordsPartly(search);
		}
	}

	/**
	 * Combine the columns of keywords, only treat each column individually.
	 * List of relevant combinations will be added to the Keyword results.
	 * 
	 * @param search
	 */
	public void combineKeywordsPartly(KeywordResults search) {
		ArrayList<String> singleKwsTotal = new ArrayList<String>();
		boolean foundExtension = false;
		ArrayList<String> singleKwsTemp = new ArrayList<String>();
		for (int i = 0; i < search.size(); i++) {
			ArrayList<String> singleKws = search.getKeywords(i);
			String kwFirstName = null;
			
			for (int j = 0; j < singleKws.size(); j++) {
				String kwName = singleKws.get(j);
				
				if (kwName == null) {
					continue;
				}
				
				ArrayList<String> kwdExtensions = new ArrayList<String>();
								
				if (kwFirstName == null) {
					kwFirstName = kwName;
				}
				
				List<String> uris2;
				
				String kwUri = mJedis.hmget(JedisKeyMaps, kwName).get(0);
				// Individuals are replaced by their asserted concept, so reachability is checked
				// between concepts.
				if (kwUri.contains(SemSearch.DefaultNamespacePrefixABox)) {
					kwUri = getAssertedConept(kwUri);
				}
				
				for (int k = 0; k < search.size(); k++) {
					ArrayList<String> singleKws2 = search.getKeywords(k);
					
					// Only later columns are tested, so each column pair is looked at once, from
					// earlier to later.
					if (!(i < k)) {
						continue;
					}
					
					for (int l = 0; l < singleKws2.size(); l++) {
						String kwName2 = singleKws2.get(l);
						
						if (kwName2 == null) {
							continue;
						}
						
						uris2 = mJedis.hmget(JedisKeyMaps, kwName2);
						
						// getAssertedConept returns its input when no assertion exists, so concept
						// URIs pass through unchanged.
						String kwUri2 = getAssertedConept(uris2.get(0));
						if (mJedis.hexists(JedisKeyTransClosGraph, kwUri + "_" + kwUri2)) {
							kwdExtensions.add(kwName2);
						}
					}
				}
				
				singleKwsTotal.add(kwName);
				
				if (kwdExtensions.size() > 0) {
					String unfoldedCombs = "";
					
					for (int l = 0; l < kwdExtensions.size(); l++) {
						String kwExt = kwdExtensions.get(l);
						unfoldedCombs += " " + kwExt;

						// The break comes after the fourth extension has been appended, which caps
						// a combination at four extensions.
						if (l == 3) {
							break;
						}
					}
					search.addKWCombination(kwName + " " + unfoldedCombs);
					foundExtension = true;
				}
			}
			
			if (kwFirstName != null) {
				singleKwsTemp.add(kwFirstName);
			}
		}

		for (int j = 0; j < singleKwsTotal.size(); j++) {
			search.addKWCombination(singleKwsTotal.get(j));
		}
		
		// When no reachability link was found and there are several columns, the first keyword of
		// each column is joined by spaces into one combination, followed by the single keywords
		// again.
		if(!foundExtension && search.size() > 1 ) {
			if (singleKwsTemp.size() > 1) {
				String unfoldedCombs = "";
				
				for (int j = 0; j < singleKwsTemp.size(); j++) {
					String kwExt = singleKwsTemp.get(j);
					
					if (j > 0) {
						unfoldedCombs +=  " ";
					}
					
					unfoldedCombs += kwExt;
				}
				search.addKWCombination(unfoldedCombs);
			}
			
			for (int j = 0; j < singleKwsTotal.size(); j++) {
				search.addKWCombination(singleKwsTotal.get(j));
			}
		}
	}
	
	/**
	 * Uses the "sub_super" field format that generateTBoxFullNames writes into the inclusion hash.
	 */
	public boolean checkConceptInclusion(String subConcept, String superConcept) {
		return mJedis.hexists(JedisKeyConceptInclusions, subConcept + "_" + superConcept);
	}
	
	
	/**
	 * Keys are stored lowercased, so a label with capitals finds nothing; null means no mapping.
	 */
	public String getUriForLabel(String label) {		
		if (!mJedis.hexists(JedisKeyMaps, label)) {
			return null;
		}
		
		return mJedis.hmget(JedisKeyMaps, label).get(0);
	}

	/**
	 * Returns the one stored asserted concept, or the input URI when there is none.
	 */
	public String getAssertedConept(String indivURI) {
		if (mJedis.hexists(JedisKeyConceptAsserts, indivURI)) {
			List<String> uris3 = mJedis
					.hmget(JedisKeyConceptAsserts, indivURI);

			return uris3.get(0);
		}
		return indivURI;
	}

	/**
	 * Every member has score 0, so Redis orders them lexicographically, and everything starting
	 * with the prefix follows the prefix's own entry. For example, with "bar" stored, prefix "ba"
	 * starts at "ba" and reads "bar" and "bar" plus the terminator, and only the last yields the
	 * result "bar". A length of 0 returns an empty list.
	 */
	protected ArrayList<String> completeKeywords(String prefix, int length) {
		ArrayList<String> results = new ArrayList<String>();

		// Prefix lookup in a sorted set: all prefixes are stored with score 0,
		// complete names end with the termination character.

		String lcPrefix = prefix.toLowerCase();
		int rangelen = 50;
		int start = 0;
		Long rank;
		int resCount = 0;

		// A null rank means no stored label starts with this prefix, because every prefix of every
		// label is a member.
		rank = mJedis.zrank(JedisKeyNames, lcPrefix);

		if (rank == null)
			return results;

		start = rank.intValue();
		// Pages through 50 members at a time from the prefix's rank until enough names are found
		// or the set runs out.
		while (resCount != length) {

			Set<String> ranges = mJedis.zrange(JedisKeyNames, start,
					start + rangelen - 1);
			start += rangelen;
			if (ranges.size() == 0)
				break; // no more entries

			Iterator<String> itr = ranges.iterator();
			while (itr.hasNext()) {
				String val = itr.next();

				// Comparing only the shorter length keeps the check valid for members shorter than
				// the prefix.
				int minVal = Math.min(lcPrefix.length(), val.length());
				if (!val.regionMatches(0, lcPrefix, 0, minVal))
					break; // Range contains not prefixed-entries

				// Only complete names carry the termination character.
				if (val.charAt(val.length() - 1) == PrefixTermination)
				{
				  // Stops within a page once the requested count is reached.
				  if (resCount == length)
					  break; // result sets size is reached
				  
				  String name = val.substring(0, val.length() - 1);
				  results.add(name);
				     
				  resCount++;
				}
			}
		}

		return results;
	}

	/**
	 * Stores every prefix, e.g. "bar" gives "b", "ba", "bar" and the terminated "bar"; adding an
	 * existing member does not duplicate it.
	 */
	protected void generateNamesinJedis(String name, boolean log) {
		for (int j = 0; j < name.length(); j++) {
			String pref = name.substring(0, j + 1);
			mJedis.zadd(JedisKeyNames, 0, pref);
			if (log)
				System.out.println(pref);
		}

		// One-character labels get no terminated entry, so completion never returns them.
		if (name.length() > 1) {
			mJedis.zadd(JedisKeyNames, 0, name + PrefixTermination);
			if (log)
				System.out.println(name + PrefixTermination);
		}
	}

	/**
	 * Each pair holds the URI first and the label second; labels are lowercased, and with
	 * skipIfExists the first URI stored for a label wins.
	 */
	protected void FillStringsToRedis(ArrayList<Pair<String, String>> pairs,
			boolean skipIfExists) {
		for (Pair<String, String> pair : pairs) {
			String label = pair.getValue1().toLowerCase();

			if (skipIfExists && mJedis.hexists(JedisKeyMaps, label))
				continue;

			generateNamesinJedis(label, true);
			mJedis.hset(JedisKeyMaps, label.toLowerCase(), pair.getValue0());
		}
	}
	
}

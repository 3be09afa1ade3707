/*
 * Builds the SQL behind a semantic keyword search. createKBQueryFromCQ and
 * createKBQueryFromKeywords split the input into keyword groups, using spatial predicates or the
 * next-query marker as separators. For each group they resolve a schema item and let createDLViews
 * fill a query template, which callOwlgres hands to the owlgres rewriter to store as a view in
 * schema "owl". They return CREATE OR REPLACE VIEW statements that union those views per group,
 * plus the predicates and events found. createSpatialQuery then joins the schema tables against
 * the union views, reading the schema fields the last createKB call set, so those calls must come
 * first on the same instance.
 */
package edu.pelvolix.kbs.search;

import com.clarkparsia.owlgres.cli.queryRewrite;
import com.vividsolutions.jts.geom.Point;

import edu.pelvolix.kbs.keywords.KeywordGenerator;
import edu.pelvolix.kbs.keywords.KeywordResults;
import edu.pelvolix.kbs.keywords.SimpleConceptRoleLevel;
import edu.pelvolix.kbs.keywords.SpatialPredicatesMyITS;
import edu.pelvolix.kbs.util.QueryTemplates;
import edu.pelvolix.kbs.util.SchemaInfo;
import edu.pelvolix.kbs.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.javatuples.Quintet;
import org.javatuples.Septet;
import org.javatuples.Triplet;

public class QueryRewritter
{
	public static String BaseConceptAttributes = "geot:QualitativeValue";
	/**
	 * Default predicate for every role slot in createDLViews, kept whenever role optimization
	 * finds nothing or is switched off.
	 */
	public static String BaseObjRoleAttributes = "geot:hasQualitativeValue";	 

	/**
	 * Default subject concept of the templates in createDLViews when no spatial feature keyword is
	 * present and no common role domain is found.
	 */
	public static String BaseConceptBuilding = "geot:BuildingFeature";
	/**
	 * A keyword whose class passes checkConceptInclusion against this concept counts as a spatial
	 * feature, and createDLViews moves it to position 0.
	 */
	public static String BaseConceptFeature = "geot:_Feature";
	public static String BaseConceptGeometries = "geot:_Geometry";

	/**
	 * In createKBQueryFromKeywords, a group-A keyword included in this concept becomes the event
	 * keyword, which selects mSchemaEventA.
	 */
	public static String BaseConceptEvent = "geot:Event";

	/**
	 * Per-group view prefixes; the session ID is appended by the callers and the group index by
	 * createDLViews, so with session "s7" and index 1 the view is "temp_query_a_s71".
	 */
	public static String OwlgresViewNameA = "temp_query_a_";
	public static String OwlgresViewNameB = "temp_query_b_";
	public static String OwlgresViewNameC = "temp_query_c_";
	/**
	 * Prefixes of the union views built over all per-group views; they are created as
	 * owl.<prefix><sessionID>.
	 */
	public static String OwlgresUnionsNameA = "temp_queries_a_";
	public static String OwlgresUnionsNameB = "temp_queries_b_";
	public static String OwlgresUnionsNameC = "temp_queries_c_";


	/**
	 * Column names of the rewritten views; createSpatialQuery joins table ids against att1, and
	 * event ids against att2.
	 */
	public static String OwlgresViewField1 = "att1";
	public static String OwlgresViewField2 = "att2";

	/**
	 * When true, createDLViews asks the keyword generator for role domains to replace the default
	 * subject concept and roles. Nothing in this class reassigns it.
	 */
	private static boolean OptimizeBaseConcept = true;

	/**
	 * SRID used only for the posx/posy output coordinates in createSpatialQuery.
	 */
	protected String m_OutputGeometry;
	protected QueryTemplates m_QueryTemplates;

	/**
	 * Set by the createKB methods and read by createSpatialQuery; each createKB call overwrites
	 * them, so a later query replaces the schemas of an earlier one.
	 */
	protected SchemaInfo.SchemaInfoItem mSchemaA;
	protected SchemaInfo.SchemaInfoItem mSchemaB;
	protected SchemaInfo.SchemaInfoItem mSchemaC;

	/**
	 * Set only when createKBQueryFromKeywords finds an event keyword; createSpatialQuery reads it
	 * whenever its events flag is true.
	 */
	protected SchemaInfo.SchemaInfoItem mSchemaEventA;

	/**
	 * Database credentials passed unchanged to owlgres on every view creation.
	 */
	protected String mHost;
	protected String mDB;
	protected String mUser;
	protected String mPw;

	protected KeywordGenerator kwGen;

	/**
	 * Leaves templates, generator and credentials null, so the query methods need the
	 * five-argument constructor.
	 */
	public QueryRewritter()
	{
		
	}
	
	/**
	 * Any exception while loading the templates or creating the generator is printed and
	 * swallowed. The object is still built, but m_QueryTemplates or kwGen may then be unusable.
	 */
	public QueryRewritter(String outputGeometry, String host, String db, String user, String pw)
	{
		this();
		mHost = host;
		mDB = db;
		mUser = user;
		mPw = pw;

		m_OutputGeometry = outputGeometry;

		try
		{
			m_QueryTemplates = new QueryTemplates();
			m_QueryTemplates.load();
			kwGen = new KeywordGenerator();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public SchemaInfo.SchemaInfoItem GetInfoItemA()
	{
		return mSchemaA;
	}

	public SchemaInfo.SchemaInfoItem GetInfoItemB()
	{
		return mSchemaB;
	}

	public SchemaInfo.SchemaInfoItem GetInfoItemEventA()
	{
		return mSchemaEventA;
	}


	/**
	 * Each ';'-separated group is a space-separated list of URIs, optionally followed by the
	 * next-query marker and a second list. Group i becomes view A_i and, if a second list is
	 * present, view B_i. Example "x:A x:B;x:C;geot:isLocatedNext;x:D" gives A0 from [x:A, x:B],
	 * then A1 from [x:C] and B1 from [x:D]. The result holds the union SQL for A, the union SQL
	 * for B and the marker, or only SQL for A when no group had a second list. Every view name is
	 * added to temporaryViews, null included.
	 */
	public Septet<String, String, String, String, String, String, String> createKBQueryFromCQ(String inputQuery, SchemaInfo schema, ArrayList<String> temporaryViews, String sessionID) throws Exception
	{
		Septet<String, String, String, String, String, String, String> returns = null;

		StringBuffer unionViewNamesA = new StringBuffer();
		StringBuffer unionViewNamesB = new StringBuffer();

		boolean multipleViews = false;

		String fixedKeyword1 = null;

		// queries are separated by ';', but not at the next-query marker ";geot:isLocatedNext;"
		String[] queries = inputQuery.split("(?<!;" + SpatialPredicatesMyITS.KeywordQueryNext + ");(?!" + SpatialPredicatesMyITS.KeywordQueryNext + ";)");

		// The index i keeps the per-group view names distinct within one session.
		for(int i = 0; i < queries.length; i++)
		{
			// With the marker and its surrounding semicolons as separator, s[0] is the first query
			// and s[1], if present, the one after the marker.
			String[] s = queries[i].split("(;" + SpatialPredicatesMyITS.KeywordQueryNext + ";)");


			//Query 1
			{
				String query1 = s[0].trim();
				String[] uris1 = query1.split("[ ]");

				// Overwritten on each iteration, so after the loop mSchemaA belongs to the last
				// group.
				mSchemaA = schema.getInfoItem(uris1, kwGen);

				// The separator is added before this group's SELECT, so the first group gets none
				// and later groups are joined with UNION.
				if(unionViewNamesA.length() > 0)
				{
					unionViewNamesA.append(" UNION ");
				}
				if(unionViewNamesB.length() > 0)
				{
					unionViewNamesB.append(" UNION ");
				}

				String retView1 = createDLViews(uris1, mSchemaA, i, OwlgresViewNameA+sessionID );
				temporaryViews.add(retView1);

				if(retView1 != null)
				{
					unionViewNamesA.append("(SELECT * FROM " + retView1 + ")");
				}
			}



			//Query 2 if present
			if(s.length > 1)
			{
				String query2 = s[1].trim();


				String[] uris2 = query2.split("[ ]");
				mSchemaB = schema.getInfoItem(uris2, kwGen);

				
				String retView2 = createDLViews(uris2, mSchemaB, i, OwlgresViewNameB+sessionID);

				temporaryViews.add(retView2);

				// One group with a second list is enough to produce the B union view and report
				// the marker.
				multipleViews = true;
				fixedKeyword1 = SpatialPredicatesMyITS.KeywordQueryNext;
				if(retView2 != null)
				{
					unionViewNamesB.append("(SELECT * FROM " + retView2 + ")");
				}
			}
		}

		String sqlA = "CREATE OR REPLACE VIEW owl." + OwlgresUnionsNameA + sessionID + " AS " + unionViewNamesA.toString();
		if(multipleViews)
		{
			String sqlB = "CREATE OR REPLACE VIEW owl." + OwlgresUnionsNameB + sessionID + " AS " + unionViewNamesB.toString();
			returns = new Septet<String, String, String, String, String, String,String>(sqlA, sqlB, null, fixedKeyword1,null,null,null);
		}
		else
		{
			returns = new Septet<String, String, String, String, String, String,String>(sqlA, null, null, null,null,null,null);
		}




		return returns;
	}

	
	/**
	 * The keyword generator turns the ';'-separated terms into URIs. URIs before the first spatial
	 * predicate form group A, URIs between the first and second predicate form group B, and URIs
	 * after the second form group C. A third predicate overwrites the second. Example: [x:Cafe, P,
	 * x:Park], with P a predicate, gives A=[x:Cafe], fixedKeyword1=P and B=[x:Park]. Each group
	 * yields at most one view, with index 0. The Septet holds the SQL for A, B and C, both
	 * predicates, the keyword string and the event URI.
	 */
	public Septet<String, String, String, String, String, String, String> createKBQueryFromKeywords(String inputQuery, SchemaInfo schema, ArrayList<String> temporaryViews, String sessionID) throws Exception
	{
		Septet<String, String, String, String, String, String, String> returns = null;

		StringBuffer unionViewNamesA = new StringBuffer();
		StringBuffer unionViewNamesB = new StringBuffer();
		StringBuffer unionViewNamesC = new StringBuffer();

		boolean multipleViews = false;

		String fixedKeyword1 = null;
		String fixedKeyword2 = null;
		String fixedKeywordsString = null;
		String fixedEvent = null;

		String[] inSplit = inputQuery.split(";");
		// The same KeywordResults object also supplies fixedKeywordsString, which is returned in
		// every outcome, including when no SQL is produced.
		KeywordResults kwds = kwGen.getKeywords(inSplit, 20, false);

		String[] uris =  kwGen.getUrisFromSearchStrings(kwds);

		ArrayList<String> uriA = new ArrayList<String>();
		ArrayList<String> uriB = new ArrayList<String>();
		ArrayList<String> uriC = new ArrayList<String>();

		fixedKeywordsString = kwds.toString();

		for(int i = 0; i < uris.length; i++)
		{
			// The predicate itself never enters a group; it only moves the remaining URIs on to
			// the next group.
			if(SpatialPredicatesMyITS.hasSpatialPredicate(uris[i]))
			{
				if(fixedKeyword1 == null)
				{
					fixedKeyword1 = uris[i];
				}
				else
				{
					fixedKeyword2 = uris[i];
				}
			}
			else if(fixedKeyword1 == null)
			{ 
			
                // The event check runs only on group A. The event URI still stays in uriA, and a
                // later event keyword replaces an earlier one.
                if(kwGen.checkConceptInclusion(uris[i], BaseConceptEvent))
                {
                    fixedEvent = uris[i];
                } 
				
				uriA.add(uris[i]);
			}
			else if(fixedKeyword2 == null)
			{
				// This runs only after the first predicate and before a second one.
				uriB.add(uris[i]);
			}
			else
			{
				uriC.add(uris[i]);
			}
		}


		// The limit applies only to groups A and B. Group C is not counted here.
		if(uriA.size() > 5 || uriB.size() > 5)
		{
			throw new Exception("Up to 5 keywords are allowed.");
		}
		else if(uriA.size() > 0)
		{
			// A fresh array is handed to createDLViews, so the swap it may do does not touch the
			// lists.
			String[] tempA = uriA.toArray(new String[uriA.size()]);

            if(fixedEvent!=null)
            {
                 // With an event present, the event URI alone selects the event schema, and
                 // mSchemaA is looked up without the keywords.
                 mSchemaEventA = schema.getInfoItem(new String[]{fixedEvent}, kwGen);
                 mSchemaA = schema.getInfoItem(new String[]{""}, kwGen);
            }
            else
            {
                mSchemaA = schema.getInfoItem(tempA, kwGen);
            }
			
			// Group A is built even without a predicate. Then it is the only view, and the result
			// carries no B or C SQL.
			String retView1 = createDLViews(tempA, mSchemaA, 0, OwlgresViewNameA+sessionID );
			temporaryViews.add(retView1);

			if(retView1 != null)
			{
				unionViewNamesA.append("(SELECT * FROM " + retView1 + ")");
			}

			if(fixedKeyword1 != null)
			{
				// Group B is built only when a predicate was found and at least one URI followed
				// it. Otherwise the query falls back to the single-view result.
				if(uriB.size() > 0)
				{
					multipleViews = true;

					String[] tempB = uriB.toArray(new String[uriB.size()]);
					mSchemaB = schema.getInfoItem(tempB, kwGen);
				
					String retView2 = createDLViews(tempB, mSchemaB, 0, OwlgresViewNameB+sessionID );

					temporaryViews.add(retView2);

					if(retView2 != null)
					{
						unionViewNamesB.append("(SELECT * FROM " + retView2 + ")");
					}

					// Group C needs both a second predicate and at least one URI after it.
					if(fixedKeyword2 != null && uriC.size() > 0)
					{
						String[] tempC = uriC.toArray(new String[uriC.size()]);
						mSchemaC = schema.getInfoItem(tempC, kwGen);
						
						String retView3 = createDLViews(tempC, mSchemaC, 0, OwlgresViewNameC+sessionID );

						temporaryViews.add(retView3);

						if(retView3 != null)
						{
							unionViewNamesC.append("(SELECT * FROM " + retView3 + ")");
						}
					}
				}
			}


			String sqlA = "CREATE OR REPLACE VIEW owl." + OwlgresUnionsNameA + sessionID + " AS " + unionViewNamesA.toString();
			if(multipleViews)
			{

				String sqlB = "CREATE OR REPLACE VIEW owl." + OwlgresUnionsNameB + sessionID + " AS " + unionViewNamesB.toString();

				String sqlC = null;
				// sqlC depends only on a second predicate having been found.
				if(fixedKeyword2 != null)
				{
					sqlC = "CREATE OR REPLACE VIEW owl." + OwlgresUnionsNameC + sessionID + " AS " + unionViewNamesC.toString();
				}

				returns = new Septet<String, String, String, String, String, String, String>(sqlA, sqlB, sqlC, fixedKeyword1, fixedKeyword2, fixedKeywordsString, fixedEvent);
			}
			else
			{
				returns = new Septet<String, String, String, String, String, String, String>(sqlA, null, null, null,null,fixedKeywordsString, fixedEvent);
			}
		}
		else
		{
			// Reached when no non-predicate keyword came before the first predicate. No view is
			// created, and only the keyword string is returned.
			returns = new Septet<String, String, String, String, String, String, String>(null, null, null, null,null,fixedKeywordsString, null);
		}

		return returns;
	}


	/**
	 * Fills a query template from one to four keywords and has owlgres store it as view
	 * owlgresViewName+index. It returns that name, or null when no template applies, as for more
	 * than four keywords. It needs a non-empty array. Keywords that contain the ABox prefix are
	 * treated as individuals, and their asserted class is used for the concept checks. When a
	 * spatial feature is present it becomes the subject, and the other keywords its objects.
	 * Otherwise a subject concept and roles are found from the role domains of the keywords'
	 * classes. The array passed in may be reordered.
	 */
	private String createDLViews(String[] keywords, SchemaInfo.SchemaInfoItem infoItem, int index, String owlgresViewName)
	{
		String owlgresQuery = null;
		String viewName = null;

		int columns = 1;
		int hasSpatialFeature = -1;
				
		String[] assignedClass = new String[keywords.length];
		boolean[] objIsInd = new boolean[keywords.length];
		
		assignedClass[0] = keywords[0];
		// Individuals are recognised by the ABox namespace prefix in their URI. All other keywords
		// are used as classes directly.
		objIsInd[0] = keywords[0].contains(SemSearch.DefaultNamespacePrefixABox);
		if(objIsInd[0])
		{
		    assignedClass[0] = kwGen.getAssertedConept(keywords[0]);
		}
		// hasSpatialFeature ends as the highest index whose class is a feature, because each later
		// match overwrites it; -1 means none.
		if(kwGen.checkConceptInclusion(assignedClass[0], BaseConceptFeature))
		{
		    hasSpatialFeature = 0;
		}
		
		String subjConcept = BaseConceptBuilding;		 
		String predRole1 = BaseObjRoleAttributes;
		String predRole2 = BaseObjRoleAttributes;
		String predRole3 = BaseObjRoleAttributes;
		String predRole4 = BaseObjRoleAttributes;		
		
		if(keywords.length >= 2)
		{
		    objIsInd[1] = keywords[1].contains(SemSearch.DefaultNamespacePrefixABox);
		    assignedClass[1] = keywords[1];
		    if(objIsInd[1])
		    {
		        assignedClass[1] = kwGen.getAssertedConept(keywords[1]);
		    }
		    if(kwGen.checkConceptInclusion(assignedClass[1], BaseConceptFeature))
		    {
		        hasSpatialFeature = 1;
		    }
		}
		if(keywords.length >= 3)
        {
            objIsInd[2] = keywords[2].contains(SemSearch.DefaultNamespacePrefixABox);
            assignedClass[2] = keywords[2];
            if(objIsInd[2])
            {
                assignedClass[2] = kwGen.getAssertedConept(keywords[2]);
            }
            
            if(kwGen.checkConceptInclusion(assignedClass[2], BaseConceptFeature))
            {
                hasSpatialFeature = 2;
            }
        }
		if(keywords.length >= 4)
        {
            objIsInd[3] = keywords[3].contains(SemSearch.DefaultNamespacePrefixABox);
            assignedClass[3] = keywords[3];
            if(objIsInd[3])
            {
                assignedClass[3] = kwGen.getAssertedConept(keywords[3]);
            }
            
            if(kwGen.checkConceptInclusion(assignedClass[3], BaseConceptFeature))
            {
                hasSpatialFeature = 3;
            }
        }
		if(keywords.length >= 5)
        {
            objIsInd[4] = keywords[4].contains(SemSearch.DefaultNamespacePrefixABox);
            assignedClass[4] = keywords[4];
            if(objIsInd[4])
            {
                assignedClass[4] = kwGen.getAssertedConept(keywords[4]);
            }
            
            if(kwGen.checkConceptInclusion(assignedClass[4], BaseConceptFeature))
            {
                hasSpatialFeature = 4;
            }
        }
		
		// The feature keyword is swapped to index 0 together with its class and individual flag.
		// Example: [x:Cafe, x:Park] with x:Park a feature gives hasSpatialFeature=1 and then
		// [x:Park, x:Cafe]. Index 0 needs no swap.
		if(hasSpatialFeature > 0)
		{
            String saveC = assignedClass[0];
            String saveK = keywords[0];
            boolean saveH = objIsInd[0];
            
            assignedClass[0] = assignedClass[hasSpatialFeature];
            keywords[0] = keywords[hasSpatialFeature];
            objIsInd[0] = objIsInd[hasSpatialFeature];
		    
		    assignedClass[hasSpatialFeature] = saveC; 
		    keywords[hasSpatialFeature] = saveK;
		    objIsInd[hasSpatialFeature] = saveH;
		}
		
		// With no feature, the top-ranked role whose range covers the keyword's class replaces the
		// default building subject and predicate.
		if(keywords.length == 1)
		{
			if(hasSpatialFeature == -1)
			{
				if(OptimizeBaseConcept)
				{
    				SimpleConceptRoleLevel predRole_domain = optimizeSpatialFeatureForObject(assignedClass[0]);
    				if(predRole_domain != null)
    				{
    				    predRole1 = predRole_domain.RoleUri;
    				    subjConcept = predRole_domain.ConceptUri;
    				}
				}
				
				//Initializing domain as building feature.
				owlgresQuery = m_QueryTemplates.fillTwoTerms(objIsInd[0], subjConcept, predRole1, keywords[0]);
				
    			// callOwlgres receives 2 as the column count only when the object is a class. An
    			// individual object keeps 1.
    			if(!objIsInd[0])
    			{
    				columns = 2;
    			}
			}
			else
			{
			    // When we have a feature there are no role domains.
				owlgresQuery = m_QueryTemplates.fillOneTerm(keywords[0]);
			}
		}
		else if(keywords.length == 2)
		{
		    	
			// Two plain keywords. rearangeKeywords lists an individual before a class, and both
			// become objects of the one subject concept through two roles.
			if(hasSpatialFeature == -1)
			{
			    Pair<String, String> params = rearangeKeywords(objIsInd[0], objIsInd[1], keywords, 0);
			        
			    if(OptimizeBaseConcept)
			    {
    				// Gives a subject concept that both roles share, and one role per keyword.
    				// When it returns null, the building subject and default roles are used.
    				Triplet<String, String, String> subjPredA_B = optimizeSpatialFeatureForTwoRoles(assignedClass[0], assignedClass[1]);
    				if(subjPredA_B != null)
    				{
    				    subjConcept = subjPredA_B.getValue0();
    				    
    				    predRole1 = subjPredA_B.getValue1();
    				    predRole2 = subjPredA_B.getValue2();
    				}
			    }
				owlgresQuery = m_QueryTemplates.fillThreeTermsTwoPred(objIsInd[0], objIsInd[1], subjConcept, params.getValue0(), params.getValue1(), predRole1, predRole2);
			}
			else
			{
				// A feature plus one keyword: the feature keyword itself is the subject, and the
				// role is the first one whose domain fits the feature's class.
				if(OptimizeBaseConcept)
				{
    				String role = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[1]);
    				if(role != null)
    				{
    				    predRole1 = role;
    				}
				}
			    
				owlgresQuery = m_QueryTemplates.fillTwoTerms(objIsInd[1], keywords[0], predRole1, keywords[1]);

				// The column count again follows whether the object is a class.
				if(!objIsInd[1])
				{
					columns = 2;
				}
																					
			}
		}
		else if(keywords.length == 3)
		{
			// Three plain keywords: the three are reordered individuals-first and tied to one
			// common subject concept by three roles.
			if(hasSpatialFeature == -1)
			{
			    Triplet<String,String,String> params = rearangeKeywords(objIsInd[0], objIsInd[1], objIsInd[2], keywords, 0);
			    
			    if(OptimizeBaseConcept)
			    {
        			Quartet<String,String,String,String> subjPredA_B_C = optimizeSpatialFeatureForThreeRoles(assignedClass[0], assignedClass[1], assignedClass[2]);
        			if(subjPredA_B_C != null)
        			{
        			    subjConcept = subjPredA_B_C.getValue0();
        			    
        			    predRole1 = subjPredA_B_C.getValue1();
        			    predRole2 = subjPredA_B_C.getValue2();
        			    predRole3 = subjPredA_B_C.getValue3();
        			}
			    }
				owlgresQuery = m_QueryTemplates.fillFourTermsNoPred(objIsInd[0], objIsInd[1], objIsInd[2], subjConcept, params.getValue0(), params.getValue1(), params.getValue2(), predRole1, predRole2,predRole3);
			}
			else
			{
			    // A feature plus two keywords: the two objects, at indices 1 and 2, are reordered,
			    // and each gets its own role from the feature's class.
			    Pair<String,String> params = rearangeKeywords(objIsInd[1],objIsInd[2], keywords, 1);
			 
			    if(OptimizeBaseConcept)
			    {
    			    String role1 = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[1]);
    			    if(role1 != null)
                    {
                        predRole1 = role1;
                    }
    			    
    			    String role2 = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[2]);
    			    if(role2 != null)
    			    {
    			        predRole2 = role2;
    			    }
			    }
			    
				owlgresQuery = m_QueryTemplates.fillThreeTermsTwoPred(objIsInd[1],objIsInd[2], keywords[0], params.getValue0(), params.getValue1(), predRole1, predRole2);
			}
		}
		else if(keywords.length == 4)
		{
			// Four plain keywords: only the first three are reordered, and the fourth is passed in
			// its own position.
			if(hasSpatialFeature == -1)
			{
			    Triplet<String,String,String> paramsTemp = rearangeKeywords(objIsInd[0], objIsInd[1], objIsInd[2], keywords, 0);
			    
			    Quartet<String,String,String,String> params = new Quartet<String,String,String,String>(paramsTemp.getValue0(), paramsTemp.getValue1(), paramsTemp.getValue2(), keywords[3]);
			    			    
                if(OptimizeBaseConcept)
			    {
        			Quintet<String,String,String,String,String> subjPredA_B_C = optimizeSpatialFeatureForFourRoles(assignedClass[0], assignedClass[1], assignedClass[2], assignedClass[3]);
        			if(subjPredA_B_C != null)
        			{
        			    subjConcept = subjPredA_B_C.getValue0();
        			    
        			    predRole1 = subjPredA_B_C.getValue1();
        			    predRole2 = subjPredA_B_C.getValue2();
        			    predRole3 = subjPredA_B_C.getValue3();
        			    predRole4 = subjPredA_B_C.getValue4();
        			}
			    }
				owlgresQuery = m_QueryTemplates.fillFiveTermsNoPred(objIsInd[0], objIsInd[1], objIsInd[2], objIsInd[3],subjConcept, params.getValue0(), params.getValue1(), params.getValue2(), params.getValue3(), predRole1, predRole2, predRole3, predRole4);

			}
			else
			{
				// A feature plus three keywords: the objects at indices 1 to 3 are reordered, and
				// each role is looked up against the feature's class at index 0.
				Triplet<String,String,String> params = rearangeKeywords(objIsInd[1], objIsInd[2], objIsInd[3],keywords, 1);

                if(OptimizeBaseConcept)
                {
                    String role1 = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[1]);                                   
                    if(role1 != null)
                    {
                        predRole1 = role1;
                    }
                    
                    String role2 = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[2]);
                    if(role2 != null)
                    {
                        predRole2 = role2;
                    }
                    
                    String role3 = optimizeSpatialFeatureForSubjectObject(assignedClass[0], assignedClass[3]);
                    if(role3 != null)
                    {
                        predRole3 = role3;
                    }
                }
                owlgresQuery = m_QueryTemplates.fillFourTermsNoPred(objIsInd[1],objIsInd[2],objIsInd[3], keywords[0], params.getValue0(), params.getValue1(), params.getValue2(), predRole1, predRole2, predRole3);

			}
		}
		else if(keywords.length > 4)
		{

		}


		// A view is created only when a template was filled. Exceptions from owlgres propagate to
		// the caller.
		if(owlgresQuery != null)
		{
			
			viewName = owlgresViewName + index;
			callOwlgres(owlgresQuery, viewName, columns);
		}

		return viewName;
	}

	/**
	 * Returns the two keywords from startIndex onward, with an individual moved ahead of a class.
	 * Example (class, individual) gives (keywords[start+1], keywords[start]); every other flag
	 * combination keeps the order.
	 */
	private Pair<String, String> rearangeKeywords(boolean obj1IsInd, boolean obj2IsInd, String[] keywords, int startIndex)
	{
		Pair<String,String> ret = new Pair<String, String>(keywords[startIndex], keywords[startIndex+1]);
		
		if(!obj1IsInd && obj2IsInd)
		{
			ret = new Pair<String, String>(keywords[startIndex+1], keywords[startIndex]);
		}
		
		return ret;
	}
	
	/**
	 * Moves individuals ahead of classes and keeps the original order within each kind. Example:
	 * flags (false,false,true) give (k2,k0,k1), and (true,false,true) give (k0,k2,k1).
	 * Combinations already in that order, and the all-same cases, are returned unchanged.
	 */
	private Triplet<String, String, String> rearangeKeywords(boolean obj1IsInd, boolean obj2IsInd, boolean obj3IsInd, String[] keywords, int startIndex)
    {
        Triplet<String,String,String> ret =  new Triplet<String, String, String>(keywords[startIndex], keywords[startIndex+1], keywords[startIndex+2]);
        		
        if(!obj1IsInd && obj2IsInd && obj3IsInd)
        {
            ret = new Triplet<String,String,String>(keywords[startIndex+1], keywords[startIndex+2], keywords[startIndex]);
        }
        else if(obj1IsInd && !obj2IsInd && obj3IsInd)
        {
            ret = new Triplet<String,String,String>(keywords[startIndex], keywords[startIndex+2], keywords[startIndex+1]);
        }
        
        if(!obj1IsInd && !obj2IsInd && obj3IsInd)
        {
            ret = new Triplet<String,String,String>(keywords[startIndex+2], keywords[startIndex], keywords[startIndex+1]);
        }
        else if(!obj1IsInd && obj2IsInd && !obj3IsInd)
        {
            ret = new Triplet<String,String,String>(keywords[startIndex+1], keywords[startIndex], keywords[startIndex+2]);
        }
        
        return ret;
    }

	/**
	 * Uses this instance's keyword generator.
	 */
	private Triplet<String, String, String> optimizeSpatialFeatureForTwoRoles(String concept1Uri, String concept2Uri)
    {
        return optimizeSpatialFeatureForTwoRoles(kwGen, concept1Uri, concept2Uri);
    }
	
	/**
	 * Tries each role pair from the two sorted lists in order and returns the first pair whose
	 * domain concepts are equal or related by checkConceptInclusion. The subject is the shared
	 * domain, or the first argument of the inclusion check that held. Example: if domain D1 of a
	 * role of concept 1 is included in domain D2 of a role of concept 2, the result is (D1, role1,
	 * role2). It returns null when no pair matches or either list is empty. Because the lists are
	 * pre-sorted, earlier entries win.
	 */
	public Triplet<String, String, String> optimizeSpatialFeatureForTwoRoles(KeywordGenerator keywordGen, String concept1Uri, String concept2Uri)
    {
        ArrayList<SimpleConceptRoleLevel> results1 = keywordGen.getSortedDomainObjRolesForRange(concept1Uri);
        ArrayList<SimpleConceptRoleLevel> results2 = keywordGen.getSortedDomainObjRolesForRange(concept2Uri);

        if(results1.size() > 0 && results2.size() > 0)
        {   
            for(SimpleConceptRoleLevel roleDomLevel1:results1)
            {
                for(SimpleConceptRoleLevel roleDomLevel2:results2)
                {
                    String subjectConcept = null;
                    if(roleDomLevel1.ConceptUri.equals(roleDomLevel2.ConceptUri))
                    {
                        subjectConcept = roleDomLevel1.ConceptUri;                          
                    }
                    else if(keywordGen.checkConceptInclusion(roleDomLevel1.ConceptUri,roleDomLevel2.ConceptUri))
                    {
                        subjectConcept = roleDomLevel1.ConceptUri;
                    }
                    else if(keywordGen.checkConceptInclusion(roleDomLevel2.ConceptUri,roleDomLevel1.ConceptUri))
                    {
                        subjectConcept = roleDomLevel2.ConceptUri;
                    }
                     
                    if(subjectConcept != null)
                    {
                        return new Triplet<String, String, String>(subjectConcept, roleDomLevel1.RoleUri, roleDomLevel2.RoleUri);
                    }
                }
            }
            
            return null;
        }
        else
        {
            return null;
        }
    }
	
	
	/**
	 * Works like the two-role search, then checks the third list against the domain chosen from
	 * the first pair (tempRole). The first third-role match returns the domain chosen by that
	 * second comparison, along with all three roles. It returns null if no combination matches or
	 * any list is empty.
	 */
	private Quartet<String, String, String, String> optimizeSpatialFeatureForThreeRoles(String object1Uri, String object2Uri, String object3Uri)
    {
        ArrayList<SimpleConceptRoleLevel> results1 = kwGen.getSortedDomainObjRolesForRange(object1Uri);
        ArrayList<SimpleConceptRoleLevel> results2 = kwGen.getSortedDomainObjRolesForRange(object2Uri);
        ArrayList<SimpleConceptRoleLevel> results3 = kwGen.getSortedDomainObjRolesForRange(object3Uri);

        if(results1.size() > 0 && results2.size() > 0 && results3.size() > 0)
        {   
            for(SimpleConceptRoleLevel roleDomLevel1:results1)
            {
                for(SimpleConceptRoleLevel roleDomLevel2:results2)
                {
                    String subjectConcept1 = null;
                    SimpleConceptRoleLevel tempRole = null;
                    
                    if(roleDomLevel1.ConceptUri.equals(roleDomLevel2.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel1.ConceptUri;                          
                        tempRole = roleDomLevel1;
                    }
                    else if(kwGen.checkConceptInclusion(roleDomLevel1.ConceptUri,roleDomLevel2.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel1.ConceptUri;
                        tempRole = roleDomLevel1;
                    }
                    else if(kwGen.checkConceptInclusion(roleDomLevel2.ConceptUri,roleDomLevel1.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel2.ConceptUri;
                        tempRole = roleDomLevel2;
                    }
                    
                    if(subjectConcept1 != null)
                    {
                        for(SimpleConceptRoleLevel roleDomLevel3:results3)
                        {
                            String subjectConcept2 = null;
                            if(roleDomLevel3.ConceptUri.equals(tempRole.ConceptUri))
                            {
                                subjectConcept2 = roleDomLevel3.ConceptUri;                          
                            }
                            else if(kwGen.checkConceptInclusion(roleDomLevel3.ConceptUri,tempRole.ConceptUri))
                            {
                                subjectConcept2 = roleDomLevel3.ConceptUri;                              
                            }
                            else if(kwGen.checkConceptInclusion(tempRole.ConceptUri,roleDomLevel3.ConceptUri))
                            {
                                subjectConcept2 = tempRole.ConceptUri;
                            }                       
                            
                            if(subjectConcept2 != null)
                            {
                                return new Quartet<String, String, String, String>(subjectConcept2, roleDomLevel1.RoleUri, roleDomLevel2.RoleUri, roleDomLevel3.RoleUri);
                            }
                        }
                    }
                }
            }
            
            return null;
        }
        else
        {
            return null;
        }
    }
	
	/**
	 * Extends the three-role search. The third and the fourth role must each match the domain
	 * chosen from the first pair, and the subject returned comes from the third-role comparison.
	 * When the first pair does not match, the inner loops still run but cannot return. It returns
	 * null when nothing matches or any list is empty.
	 */
	private Quintet<String, String, String, String, String> optimizeSpatialFeatureForFourRoles(String object1Uri, String object2Uri, String object3Uri, String object4Uri)
    {
        ArrayList<SimpleConceptRoleLevel> results1 = kwGen.getSortedDomainObjRolesForRange(object1Uri);
        ArrayList<SimpleConceptRoleLevel> results2 = kwGen.getSortedDomainObjRolesForRange(object2Uri);
        ArrayList<SimpleConceptRoleLevel> results3 = kwGen.getSortedDomainObjRolesForRange(object3Uri);
        ArrayList<SimpleConceptRoleLevel> results4 = kwGen.getSortedDomainObjRolesForRange(object4Uri);

        if(results1.size() > 0 && results2.size() > 0 && results3.size() > 0 && results4.size() > 0)
        {   
            for(SimpleConceptRoleLevel roleDomLevel1:results1)
            {
                for(SimpleConceptRoleLevel roleDomLevel2:results2)
                {
                    String subjectConcept1 = null;
                    SimpleConceptRoleLevel tempRole = null;
                    
                    if(roleDomLevel1.ConceptUri.equals(roleDomLevel2.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel1.ConceptUri;                          
                        tempRole = roleDomLevel1;
                    }
                    else if(kwGen.checkConceptInclusion(roleDomLevel1.ConceptUri,roleDomLevel2.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel1.ConceptUri;
                        tempRole = roleDomLevel1;
                    }
                    else if(kwGen.checkConceptInclusion(roleDomLevel2.ConceptUri,roleDomLevel1.ConceptUri))
                    {
                        subjectConcept1 = roleDomLevel2.ConceptUri;
                        tempRole = roleDomLevel2;
                    }
                    
                    for(SimpleConceptRoleLevel roleDomLevel3:results3)
                    {                                         
                        String subjectConcept2 = null;
                        if(subjectConcept1 != null)
                        {
                            if(roleDomLevel3.ConceptUri.equals(tempRole.ConceptUri))
                            {
                                subjectConcept2 = roleDomLevel3.ConceptUri;                          
                            }
                            else if(kwGen.checkConceptInclusion(roleDomLevel3.ConceptUri,tempRole.ConceptUri))
                            {
                                subjectConcept2 = roleDomLevel3.ConceptUri;                              
                            }
                            else if(kwGen.checkConceptInclusion(tempRole.ConceptUri,roleDomLevel3.ConceptUri))
                            {
                                subjectConcept2 = tempRole.ConceptUri;
                            } 
                        }
                    
                        for(SimpleConceptRoleLevel roleDomLevel4:results4)
                        {                                            
                            String subjectConcept3 = null;
                            if(subjectConcept1 != null)
                            {
                                if(roleDomLevel4.ConceptUri.equals(tempRole.ConceptUri))
                                {
                                    subjectConcept3 = roleDomLevel4.ConceptUri;                          
                                }
                                else if(kwGen.checkConceptInclusion(roleDomLevel4.ConceptUri,tempRole.ConceptUri))
                                {
                                    subjectConcept3 = roleDomLevel4.ConceptUri;                              
                                }
                                else if(kwGen.checkConceptInclusion(tempRole.ConceptUri,roleDomLevel4.ConceptUri))
                                {
                                    subjectConcept3 = tempRole.ConceptUri;
                                } 
                            }
                        
	                        if(subjectConcept2 != null && subjectConcept3 != null)
	                        {
	                            return new Quintet<String, String, String, String, String>(subjectConcept2, roleDomLevel1.RoleUri, roleDomLevel2.RoleUri, roleDomLevel3.RoleUri, roleDomLevel4.RoleUri);
	                        }
                        }
                    }
                }
            }
            
            return null;
        }
        else
        {
            return null;
        }   
    }
	
	/**
	 * Returns the first, top-ranked role whose range covers the object, or null when there is
	 * none.
	 */
	private SimpleConceptRoleLevel optimizeSpatialFeatureForObject(String objectUri)
	{		
	    ArrayList<SimpleConceptRoleLevel> results = kwGen.getSortedDomainObjRolesForRange(objectUri);		
	    if(results.size() > 0)
        {
            return results.get(0);
        }
        else
        {
            return null;
        }	    
	}
		
	/**
	 * Scans the sorted roles whose range covers the object. It returns the first role whose domain
	 * equals the subject, or for which checkConceptInclusion(subject, domain) holds, and null
	 * otherwise.
	 */
	private String optimizeSpatialFeatureForSubjectObject(String subjectUri, String objectUri)
	{		
	    ArrayList<SimpleConceptRoleLevel> results = kwGen.getSortedDomainObjRolesForRange(objectUri);
		
        if(results.size() > 0)
        {
            for(SimpleConceptRoleLevel roleDomLevel1: results)
            {
                if(roleDomLevel1.ConceptUri.equals(subjectUri) || (kwGen.checkConceptInclusion(subjectUri,roleDomLevel1.ConceptUri)))
                {
                    return roleDomLevel1.RoleUri;
                }
            }
        }
        
        return null;
	}
	
	/**
	 * Asks owlgres to rewrite the query and store it as the named view in schema "owl" with the
	 * given number of columns. RuntimeExceptions reach the caller unchanged.
	 */
	private void callOwlgres(String sparqlQuery, String viewName, int columns) throws RuntimeException
	{
		try
		{
			queryRewrite.main(mHost, mDB, mUser, mPw, true, viewName, "owl", columns, sparqlQuery);
		}
		catch(RuntimeException ex)
		{
			throw ex;
		}
	}

	/**
	 * Builds a parenthesised SELECT over schema A's main table (alias gpm) joined to viewName on
	 * id. For events it also joins the event table; with a spatial relation it joins schema B's
	 * table (gp2) and viewName2, and with a second relation schema C's table (gp3) and viewName3.
	 * All geometries are filtered by the bounding box, events by date and weekday, and rows are
	 * sorted by distance. With schemaBasA, mSchemaB serves as the main schema and B and C are
	 * dropped, so spatialRelation must then be null.
	 */
	public String createSpatialQuery(String viewName,
			String viewName2,
			String boundingBox,
			Point pointOrigin,
			double distanceBetween,
			String spatialRelation,
			boolean schemaBasA,
			boolean measureDistanceStartEnd,
			Point pointStart,
			Point pointEnd,
			boolean events,
			String startTime,
			String viewName3,
			String spatialRelation2)
	{
		StringBuffer mainSQL = new StringBuffer();
		String distanceQuery = null;

		SchemaInfo.SchemaInfoItem schemaA = mSchemaA;
		SchemaInfo.SchemaInfoItem schemaB = mSchemaB;
        SchemaInfo.SchemaInfoItem schemaC = mSchemaC;

		if(schemaBasA)
		{
			schemaA = mSchemaB;
			schemaB = null;
            schemaC = null;
		}
		

		// The centroid is projected to EPSG:3395 and then to the output SRID, giving posx/posy in
		// m_OutputGeometry coordinates.
		String valuesXCoor = String.format("ST_X(ST_Transform(ST_Transform(ST_Centroid(gpm.%1$s), 3395), %2$s))", Util.createObjArray(schemaA.fieldGeo, m_OutputGeometry));
		String valuesYCoor = String.format("ST_Y(ST_Transform(ST_Transform(ST_Centroid(gpm.%1$s), 3395), %2$s))", Util.createObjArray(schemaA.fieldGeo, m_OutputGeometry));

		String view_attr_geometry = String.format("ST_Transform(gpm.%1$s,%2$s)", Util.createObjArray(schemaA.fieldGeo, schemaA.geometryID));

		String prefixA = "";
		// With a join prefix, the table id is written as 'prefix_' || id before it is compared
		// with att1. Example: prefix "osm" and id 17 give "osm_17".
		if(schemaA.joinFieldPrefix != null && schemaA.joinFieldPrefix.length() > 0)
		{
			prefixA = "'" + schemaA.joinFieldPrefix + "_' || ";
		}
		String owlgres_attr_id = "owl1." + OwlgresViewField1;
		String view_attr_name = String.format("rtrim(gpm.%1$s, ' ')", schemaA.fieldName);


		// For event searches, the displayed name comes from the event row instead of the feature.
		if(events)
		{
			view_attr_name = String.format("rtrim(evn.%1$s, ' ')", mSchemaEventA.fieldName);
		}

		// With a spatial relation, the name combines both rows as "A / B", even in event searches.
		if(spatialRelation != null)
		{
			view_attr_name =  String.format("rtrim(gpm.%1$s, ' ') || ' / ' || rtrim(gp2.%2$s, ' ')", schemaA.fieldName, schemaB.fieldName);
		}

		// Every optional column is added with a leading ", ", so the whole string can follow the
		// geom column directly. Example: a source field "src" gives ", gpm.src".
		String view_attr_additional = "";
		if(schemaA.fieldSource != null)
		{
			view_attr_additional = String.format("%1$s, gpm.%2$s", view_attr_additional, schemaA.fieldSource);
		}
		if(schemaA.fieldPostcode != null)
		{
			view_attr_additional = String.format("%1$s, gpm.%2$s, gpm.%3$s", view_attr_additional, schemaA.fieldPostcode, schemaA.fieldCity);
		}
		if(schemaA.fieldStreet != null)
		{
			view_attr_additional = String.format("%1$s, gpm.%2$s, gpm.%3$s", view_attr_additional, schemaA.fieldStreet, schemaA.fieldHouseNr);
		}

		if(!events)
		{
			view_attr_additional = createAdditionalFields(view_attr_additional, schemaA, "gpm.");
		}
		else
		{
			view_attr_additional = createAdditionalFields(view_attr_additional, mSchemaEventA, "evn.");
		}

		// Distance is in metres from ST_Distance_Sphere. In start/end mode the start distance is
		// weighted by 1.2: 1000 m to start and 1100 m to end gives LEAST(1200, 1100) = 1100.
		String measureDistance = null; 
		if(!measureDistanceStartEnd)
		{
			String pointString = String.format("ST_SetSRID(ST_Point(%1$s,%2$s),%3$s)", Util.createObjArray(pointOrigin.getX(), pointOrigin.getY(), schemaA.geometryID));
			measureDistance = String.format("ST_Distance_Sphere(%1$s, %2$s) as dist", view_attr_geometry, pointString);
		}
		else
		{
			String pointStartString = String.format("ST_SetSRID(ST_Point(%1$s,%2$s),%3$s)", Util.createObjArray(pointStart.getX(), pointStart.getY(), schemaA.geometryID));
			String pointEndString = String.format("ST_SetSRID(ST_Point(%1$s,%2$s),%3$s)", Util.createObjArray(pointEnd.getX(), pointEnd.getY(), schemaA.geometryID));

			measureDistance =  String.format("LEAST((ST_Distance_Sphere(%1$s, %2$s) * 1.2) , (ST_Distance_Sphere(%1$s, %3$s) * 1)) as dist", view_attr_geometry, pointStartString, pointEndString);
		}

		// The positional indices fill the select list as id, name, dist, posx, posy, geom, then
		// the extra columns. That is why %3$s, the geometry, appears only inside ST_AsText.
		mainSQL.append(String.format("(SELECT %1$s AS id, %2$s AS name, %4$s, %5$s as posx, %6$s as posy, ST_AsText(%3$s) as geom %7$s FROM %8$s AS gpm \n", Util.createObjArray(owlgres_attr_id, view_attr_name, view_attr_geometry, measureDistance, valuesXCoor, valuesYCoor, view_attr_additional, schemaA.mainTable)));
		mainSQL.append(String.format(" INNER JOIN %1$s AS owl1 ON (%2$s CAST(gpm.%3$s AS varchar)) = %4$s \n", Util.createObjArray(viewName, prefixA, schemaA.fieldId, owlgres_attr_id)));

		if(events)
		{
			// Event rows are matched on the att2 column of the same view, so only rows whose view
			// carries an event id survive.
			mainSQL.append(String.format(" INNER JOIN %1$s AS evn ON CAST(%2$s AS varchar) = %3$s \n", Util.createObjArray(mSchemaEventA.mainTable, "evn." + mSchemaEventA.fieldId, "owl1." + OwlgresViewField2)));
		}



		if(spatialRelation != null)
		{
			String owlgres2_attr_id = null;
			String prefixB = "";

			owlgres2_attr_id = viewName2 + "." + OwlgresViewField1;
            
			if(schemaB.joinFieldPrefix != null && schemaB.joinFieldPrefix.length() > 0)
			{
				prefixB = "'" + schemaB.joinFieldPrefix + "_' || ";
			}


			String owlgres3_attr_id = null;
			String prefixC = "";
			if(spatialRelation2 != null)
            {
                owlgres3_attr_id = viewName3 + "." + OwlgresViewField1;
                if(schemaC.joinFieldPrefix != null && schemaC.joinFieldPrefix.length() > 0)
                {
                    prefixC = "'" + schemaC.joinFieldPrefix + "_' || ";
                }
                
            }
			
			// The relation SQL from SpatialPredicatesMyITS becomes the join condition. The <> test
			// keeps a feature from matching itself.
			distanceQuery = SpatialPredicatesMyITS.createDistanceQuery(spatialRelation, distanceBetween, schemaA.fieldGeo, schemaB.fieldGeo, schemaA.geometryID);
			mainSQL.append(String.format("  INNER JOIN %1$s AS gp2 ON %2$s AND CAST(gpm.%3$s AS varchar) <> CAST(gp2.%4$s  AS varchar)  \n", Util.createObjArray(schemaB.mainTable, distanceQuery, schemaA.fieldId, schemaB.fieldId)));
			mainSQL.append(String.format("   INNER JOIN %1$s AS owl2 ON (%4$s CAST(gp2.%3$s AS varchar)) = owl2.att1 \n", Util.createObjArray(viewName2, owlgres2_attr_id, schemaB.fieldId, prefixB)));
			
			if(spatialRelation2 != null)
            {
                // The second relation is measured from the main feature gpm, not from gp2.
                distanceQuery = SpatialPredicatesMyITS.createDistanceQuery(spatialRelation2, distanceBetween, schemaA.fieldGeo, schemaC.fieldGeo, schemaA.geometryID);
                mainSQL.append(String.format("  INNER JOIN %1$s AS gp3 ON %2$s AND CAST(gpm.%3$s AS varchar) <> CAST(gp3.%4$s  AS varchar)  \n", Util.createObjArray(schemaC.mainTable, distanceQuery, schemaA.fieldId, schemaC.fieldId)));
                mainSQL.append(String.format("   INNER JOIN %1$s AS owl3 ON (%4$s CAST(gp3.%3$s AS varchar)) = owl3.att1 \n", Util.createObjArray(viewName3, owlgres3_attr_id, schemaC.fieldId, prefixC)));
                
            }
			
			
		}

		// && is the PostGIS bounding-box overlap test. Every joined geometry is tested against the
		// same box, which is built in schema A's SRID.
		String whereValA = String.format("ST_Transform(gpm.%1$s,%2$s)", Util.createObjArray(schemaA.fieldGeo, schemaA.geometryID));

		// Quotes are doubled so the value stays inside the SQL string literal.
		String safeBoundingBox = boundingBox == null ? null : boundingBox.replace("'", "''");
		String box3dA = String.format("ST_GeomFromEWKT('SRID=%1$s;%2$s')", Util.createObjArray(schemaA.geometryID, safeBoundingBox));

		mainSQL.append(String.format("WHERE %2$s && %1$s ", Util.createObjArray(box3dA, whereValA)));

		if(spatialRelation != null)
		{
			String whereValB = String.format("ST_Transform(gp2.%1$s,%2$s)", Util.createObjArray(schemaB.fieldGeo, schemaB.geometryID));
			mainSQL.append(String.format("AND %2$s && %1$s ", Util.createObjArray(box3dA, whereValB)));
			
			if(spatialRelation2 != null)
            {
                String whereValC = String.format("ST_Transform(gp3.%1$s,%2$s)", Util.createObjArray(schemaC.fieldGeo, schemaC.geometryID));
                mainSQL.append(String.format("AND %2$s && %1$s ", Util.createObjArray(box3dA, whereValC)));
                
            }
		}

		if(events)
		{
			String range = "";
			if(startTime != null)
			{
				// The event must start on or before the requested day and end on or after it. The
				// ISO 'T' separator is turned into a space, and quotes are doubled so the value
				// stays inside its literal.
				range = String.format(" AND %1$s <= date_trunc('day', '%3$s'::date) AND  %2$s >= date_trunc('day', '%3$s'::date) ", Util.createObjArray("evn." + mSchemaEventA.fieldDateStart, "evn." + mSchemaEventA.fieldDateEnd, startTime.replace('T', ' ').replace("'", "''")));
			}
			else
			{
				range = String.format(" AND %1$s <= date_trunc('day', now()) AND  %2$s >= date_trunc('day', now())", Util.createObjArray("evn." + mSchemaEventA.fieldDateStart, "evn." + mSchemaEventA.fieldDateEnd));
			}

			mainSQL.append(range);

			// The weekday mask always comes from the current day, and the test passes when ANDing
			// it with the event's day field leaves any bit set.
			String dayBitmaks = dayAsBitmask();
            
            if(mSchemaEventA.fieldDateIn != null)
            {
                mainSQL.append(String.format(" AND (%1$s & B'%2$s') > B'0000000' ", Util.createObjArray("evn." + mSchemaEventA.fieldDateIn, dayBitmaks)));
            }
            
		}



		// The closing parenthesis matches the one that opens the SELECT.
		mainSQL.append("ORDER BY dist )");


		return mainSQL.toString();
	}

	/**
	 * Seven bits, Monday first and Sunday last, with only today's bit set in the default time
	 * zone. Example: Wednesday gives "0010000".
	 */
	private String dayAsBitmask()
	{
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_WEEK);

		switch (day) {
		case Calendar.SUNDAY:
			return "0000001";
		case Calendar.MONDAY:
			return "1000000";
		case Calendar.TUESDAY:
			return "0100000";
		case Calendar.WEDNESDAY:
			return "0010000";
		case Calendar.THURSDAY:
			return "0001000";
		case Calendar.FRIDAY:
			return "0000100";
		case Calendar.SATURDAY:
			return "0000010";
		default:
			break;
		}

		return "0000000";
	}

	/**
	 * Appends ", " followed by the prefixed column name for each of url, email, phone, description
	 * and opening field that the schema defines, in that order. Example: prefix "evn." with only
	 * the phone field "tel" turns "" into ", evn.tel".
	 */
	private String createAdditionalFields(
			String view_attr_additional,
			SchemaInfo.SchemaInfoItem schemaA,
			String tablePrefix)
	{
		if(schemaA.fieldUrl != null)
		{
			view_attr_additional = String.format("%1$s, %2$s", view_attr_additional, (tablePrefix + schemaA.fieldUrl));
		}

		if(schemaA.fieldEmail != null)
		{
			view_attr_additional = String.format("%1$s, %2$s", view_attr_additional, (tablePrefix + schemaA.fieldEmail));
		}
		if(schemaA.fieldPhone != null)
		{
			view_attr_additional = String.format("%1$s, %2$s", view_attr_additional, (tablePrefix + schemaA.fieldPhone));
		}
		if(schemaA.fieldDesc != null)
		{
			view_attr_additional = String.format("%1$s, %2$s", view_attr_additional, (tablePrefix + schemaA.fieldDesc));
		}
		if(schemaA.fieldOpen != null)
		{
			view_attr_additional = String.format("%1$s, %2$s", view_attr_additional, (tablePrefix + schemaA.fieldOpen));
		}

		return view_attr_additional;
	}
}

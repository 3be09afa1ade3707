/*
 * Evaluates a rule-based query by parsing a join-tree file of rules and evaluating them in file
 * order, storing each rule's result under its head predicate name so later rules can read it as
 * input. A head containing "_N" is rewritten into SPARQL and materialised as a database view; an
 * "_F" head with an aggregate creates a continuous view over a stream and joins it in SQL with a
 * view of its other atoms. "_S" heads join two stored results in memory by a spatial relation, and
 * "_J" heads join two or three stored results on shared variable names. The last rule's result is
 * the final one, after which the collected continuous views are dropped and the connection is
 * closed.
 */
package edu.pelvolix.kbs.ldm;

import com.clarkparsia.owlgres.cli.queryRewrite;
import com.vividsolutions.jts.geom.Geometry;

import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.geo.SimpleGMLWriter;
import edu.pelvolix.kbs.ldm.parser.BuiltInLiteral;
import edu.pelvolix.kbs.ldm.parser.ILiteral;
import edu.pelvolix.kbs.ldm.parser.ITerm;
import edu.pelvolix.kbs.ldm.parser.Rule;
import edu.pelvolix.kbs.ldm.parser.SimpleRuleParser;
import edu.pelvolix.kbs.search.SemSearch;
import edu.pelvolix.kbs.util.Util;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.spatial.DistanceUtils;
import org.javatuples.Pair;

public class SemSearchLDM extends SemSearch {
	
	public static int Result_Limit = 10;
	/**
	 * Seconds used by the full constructor when it is given a time limit of zero.
	 */
	public static int DefaultTimeLimit = 900;
	protected boolean doubleCheckContainment = true;
	

	
	protected static SimpleGMLWriter Simple_GMLWriter = new SimpleGMLWriter();
		
	public SemSearchLDM ()
	{		
		
	}
	
	/**
	 * Copies the arguments into inherited fields; a timeLimit of 0 is replaced by
	 * DefaultTimeLimit, so 0 means 900 and any other value is kept as given.
	 */
	public SemSearchLDM(String query, String from, String mots, int timeLimit, String startTime, String userId, Map<String, String> optionsMap) {
		this();
		
		this.mQuery = query;
		this.mPoints = from;		
		this.mMots = mots;
		this.mTimeLimit = timeLimit;
		this.mStartTime = startTime;
		this.mUserId = userId;
		this.mOptionsMap = optionsMap;
		if (this.mTimeLimit == 0)
			this.mTimeLimit = DefaultTimeLimit;
		
	}
	
	/**
	 * Does nothing here; being protected, a subclass can override it to open an extra connection,
	 * and evalQuery calls it right after connectDB.
	 */
	protected void connectDB2()
	{
	}
	
	/**
	 * Runs the whole join tree and returns an empty string; the rows stay in the in-memory store
	 * and are only reported through the printed row counts. Must be called with mQuery pointing at
	 * a ".txt" rule file that has a matching ".jtx" join-tree file beside it.
	 */
	@Override
	public String evalQuery(boolean keywords) throws Exception {
		
		int actualGeoID = 4326;
		
		SimpleRuleParser queryParser = new SimpleRuleParser();
		Random ranGen = new Random();
		// The random non-negative number prefixes every view and table name created in this run,
		// such as "V_<id>_..." and "T_<id>_...".
		String sessionID = Integer.toString(ranGen.nextInt(Integer.MAX_VALUE));
		printTimeTotal("Eval LDM Started: "+sessionID);
		connectDB(false);
		connectDB2();
		
		String queryText = Util.getContentEnBloc(mQuery);
		Rule queryMain = queryParser.parse(queryText, 0, 0);
		ILiteral queryHead = queryMain.getHeadLiteral();
		ILiteral[] queryBody = queryMain.getBodyLiterals();
				
		ArrayList<Rule> joinTreeRules = new ArrayList<Rule>();	
		
		// The join-tree path is the query path with ".txt" replaced by ".jtx", e.g. "q1.txt"
		// becomes "q1.jtx"; each non-blank line is one rule, and the file order is the evaluation
		// order, so a rule may only use heads defined on earlier lines.
		String [] joinTreeText = Util.getContent(mQuery.replace(".txt", ".jtx"));
		for (int j=0; j< joinTreeText.length; j++){
			if (joinTreeText[j].length()==0) continue;
			
			Rule joinTreeNode = queryParser.parse(joinTreeText[j], 0, 0);
			joinTreeRules.add(joinTreeNode);
		}
		
		String lastQueryName = null;
		// Numbers the aggregate rules from 1 so that each continuous view and its companion view
		// get distinct names within one session.
		int aggCount = 1;
		Hashtable<String, QueryResultLDM> resultMemoryStore = new Hashtable<String, QueryResultLDM>();		
		ArrayList<String> aggViewsDrop = new ArrayList<String>();
		
		for (Rule joinRule: joinTreeRules)
		{
			ILiteral joinRuleHead = joinRule.getHeadLiteral();		
			String ruleHeadName = joinRuleHead.getPredicateName();
			QueryResultLDM queryResult = null;
			
			printTimeTotal(ruleHeadName+" Subquery started");
			
			// Only the first matching marker counts, in the order _N, _F, _S, _J, so a head such
			// as "A_N_F" is treated as a normal atom.
			if (ruleHeadName.contains("_N"))
			{
				queryResult = evalNormalAtom(joinRule, sessionID, resultMemoryStore);
			}
			else if (ruleHeadName.contains("_F"))
			{
				if (joinRule.hasAggregate())
				{
					queryResult = evalAggregateAtom(joinRule, sessionID, aggCount, resultMemoryStore, aggViewsDrop);
					aggCount++;
				}				
			}
			else if (ruleHeadName.contains("_S"))
			{
				// The three body literals are read as left input, spatial relation, right input,
				// in that order.
				if (joinRule.getBodyLength() != 3)				
					throw new Exception("Spatial joins possible with tree atoms");
				
				queryResult = evalSpatialJoin(joinRule, resultMemoryStore, actualGeoID);
			}
			else if (ruleHeadName.contains("_J"))
			{
				if (joinRule.getBodyLength() > 3 || joinRule.getBodyLength() < 2)				
					throw new Exception("Normal joins possible with two/tree atoms");
				
				String nameAtom1 =  joinRule.getBodyLiteral(0).getPredicateName();
				// Body predicate names must equal head names of rules already evaluated, since
				// their results are taken from the store by that name.
				QueryResultLDM resultLeft = resultMemoryStore.get(nameAtom1);
				
				// With two atoms the join is on the first variable they share; with three, the
				// middle atom links the outer two.
				if (joinRule.getBodyLength() == 2)
				{
					String nameAtom2 =  joinRule.getBodyLiteral(1).getPredicateName();
					QueryResultLDM resultRight = resultMemoryStore.get(nameAtom2);
					
					queryResult = evalNormalJoinTwoAtoms(joinRule, resultLeft.getResults(), resultRight.getResults(), false);
				}
				else
				{
					String nameAtom2 =  joinRule.getBodyLiteral(1).getPredicateName();
					QueryResultLDM resultMiddle = resultMemoryStore.get(nameAtom2);
					
					String nameAtom3 =  joinRule.getBodyLiteral(2).getPredicateName();
					QueryResultLDM resultRight = resultMemoryStore.get(nameAtom3);
					
					queryResult = evalNormalJoinThreeAtoms(joinRule, resultLeft.getResults(), resultMiddle.getResults(), resultRight.getResults());
				}
			}
			// Hashtable accepts no null values, so each evaluated rule must produce a result
			// object before it is stored.
			resultMemoryStore.put(ruleHeadName, queryResult);
			lastQueryName = ruleHeadName;
			printTimeTotal(ruleHeadName+" Subquery ended. Rows: "+queryResult.getSize());
		}
		QueryResultLDM finalResult = resultMemoryStore.get(lastQueryName);
		printTimeTotal("Query Result Rows: "+finalResult.mResults.size());

		printTimeTotalExt("Eval LDM Ended in: ");	
		
		
		// Views are dropped one by one and a failed drop is only printed, so the remaining views
		// are still dropped.
		for (String aggViewName: aggViewsDrop)
		{
			try {
				mConnection.executeStatement("DROP CONTINUOUS VIEW "+aggViewName);
			} catch (RuntimeException e) {
				System.out.println("Drop View Exception: "+e.toString());
			}
		}

		// Closed only after the drops, because they use this connection.
		mConnection.close();
		if (this.mOuputResults)
		{
		}
		
		
		return "";
	}

	/**
	 * Splits the body into the aggregate atom, built-ins and plain atoms, creates a continuous
	 * view for the aggregate and a normal view for the plain atoms, then reads a SELECT DISTINCT
	 * joining the two on the first aggregate term's id column. Atoms whose names are already in
	 * the store are set aside and not put into the normal view.
	 */
	private QueryResultLDM evalAggregateAtom(Rule aggregateRule, String sessionID, int aggCount,
			Hashtable<String, QueryResultLDM> interResults, ArrayList<String> aggViewsDrop) {
		
		QueryResultLDM queryResult = null;
		ILiteral headAtom = null;
		ILiteral [] bodyAtoms = aggregateRule.getBodyLiterals();			
		headAtom = aggregateRule.getHeadLiteral();	
		ILiteral aggregateAtom = null;
		ArrayList<ILiteral> normalAtoms =  new ArrayList<ILiteral>();
		ArrayList<ILiteral> buildInLiterals =  new ArrayList<ILiteral>();
		ILiteral cachedAtom = null;
		
		String aggViewName = "";
		String normalViewName = "";
		
		//Analyze the body atoms
		for (ILiteral lit: bodyAtoms)
		{
			if (lit.IsAggregate())
				aggregateAtom = lit;
			else {
				if (lit instanceof BuiltInLiteral)
					buildInLiterals.add(lit);
				else
				{
					if (interResults.containsKey(lit.getPredicateName()))
						cachedAtom = lit;
					else
						normalAtoms.add(lit);
				}					
			}	
		}
		
		// Example: aggregate predicate "speed" in the second aggregate rule gives "speed2", and
		// the normal view below is then named "V_<session>_speed2_N".
		String aggName = aggregateAtom.getPredicate().getName()+aggCount;			
		
		//COUNTINUOUS VIEW		
		try {
			aggViewName = createAggregateAtomView(aggregateAtom, sessionID, aggCount);
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}	
		
		normalViewName = evalNormalAtoms(normalAtoms.toArray(new ILiteral[0]), sessionID, aggName+"_N");
		
		// short pause after every continuous view but the first
		if (aggCount > 1)
		{
			try {
				printTimeTotal("190ms delay after cont. view creation");
				TimeUnit.MILLISECONDS.sleep(190);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag that sleep cleared, so callers can still see it;
				// evaluation continues without the pause.
				Thread.currentThread().interrupt();
			}
		}
		
		
		//_N WHERE JOIN _F
		printTimeTotal("Stream Query Rewritten");		
		ITerm term1 = aggregateAtom.getTerm(0);
		ITerm term2 = aggregateAtom.getTerm(1);
		
		String createTableName = "T_"+sessionID+"_"+aggName;
			
		String createVars = "iid_"+term1.toString()+" integer, "+"att_"+term1.toString()+" text, "+"att_"+term2.toString()+" text";
		
		// The positional specifiers take the select list, the aggregate view, the normal view and
		// the where clause from slots two to five of formatArgs.
		String mergeSQL = "SELECT DISTINCT %2$s FROM %3$s, %4$s WHERE %5$s";

		// For aggregate atom speed(X, V) the select list starts "ro.iid_X, ro.att_X, rf.att_V"; X
		// values come from the normal view and the aggregated V from the continuous view.
		String selectVariables = "ro.iid_"+term1.toString()+", ro.att_"+term1.toString()+", rf.att_"+term2.toString();
		ITerm[] headTerms = headAtom.getTerms();
		for (ITerm termHead: headTerms)
		{
			// Head variables other than the two aggregate terms are taken from the normal view,
			// e.g. head h(X, V, Y) adds ", ro.iid_Y, ro.att_Y".
			if (!termHead.toString().contentEquals(term1.toString()) && !termHead.toString().contentEquals(term2.toString()))
			{
				selectVariables += ", ro.iid_"+termHead.toString()+", ro.att_"+termHead.toString();
			}
		}		
		
		String whereClause = "rf.iid_"+term1.toString() +" = "+"ro.iid_"+term1.toString() ;
		
		//ADD BUILD_INS TO WHERECLAUSE
		if (buildInLiterals.size() > 0)
		{
			String buildIn = "";
			for (ILiteral binl: buildInLiterals)
			{
				buildIn += " AND ";
				// The three terms are concatenated with no spaces; terms printing as V, >, 50 add
				// " AND rf.att_V>50", so the filter applies to the aggregate view's column.
				buildIn += "rf.att_"+binl.getTerm(0).toString()+binl.getTerm(1).toString()+binl.getTerm(2).toString();
			}
			whereClause += buildIn;
		}	

		Object [] formatArgs = new Object [5];
		formatArgs[0] = createTableName;			
		formatArgs[1] = selectVariables;			
		formatArgs[2] = aggViewName+" AS rf";
		formatArgs[3] = normalViewName+" AS ro";
		formatArgs[4] = whereClause;
		String mergeQuery = String.format(mergeSQL, formatArgs);
		queryResult = getResultsDB(mergeQuery, 0);
		
		// The normal view is dropped as soon as its rows are read, while the continuous view is
		// only recorded so evalQuery drops it after all rules have run.
		if (normalViewName.length() > 0)
		{
			mConnection.executeStatement("DROP VIEW "+normalViewName);
		}
		if (aggViewName.length() > 0)
		{
			aggViewsDrop.add(aggViewName);
		}		
		
		return queryResult;
	}

	/**
	 * Materialises the plain atoms of the body as a view named "V_<session>_<head>", reads all of
	 * its rows, then drops the view; built-ins and atoms already in the store are left out of the
	 * view.
	 */
	private QueryResultLDM evalNormalAtom(Rule normalRule, String sessionID,
			Hashtable<String, QueryResultLDM> interResults) {
		
		QueryResultLDM queryResult = null;
		ILiteral ruleHead = normalRule.getHeadLiteral();	
		String ruleHeadName = ruleHead.getPredicateName();
		ILiteral [] bodyAtoms = normalRule.getBodyLiterals();			
				
		ArrayList<ILiteral> normalAtoms =  new ArrayList<ILiteral>();
		ArrayList<ILiteral> buildInLiterals =  new ArrayList<ILiteral>();
		ILiteral cachedAtom = null;
		
		//Analyze the body atoms
		for (ILiteral lit: bodyAtoms)
		{
			if (lit instanceof BuiltInLiteral)
				buildInLiterals.add(lit);
			else
			{
				if (interResults.containsKey(lit.getPredicateName()))
					cachedAtom = lit;
				else
					normalAtoms.add(lit);
			}				
		}
		
		String normalViewName = evalNormalAtoms(normalAtoms.toArray(new ILiteral[0]), sessionID, ruleHeadName);						
								
		String subSQL = "SELECT * FROM "+normalViewName;
		queryResult = getResultsDB(subSQL, 0);		
		mConnection.executeStatement("DROP VIEW "+normalViewName);
		
		return queryResult;
	}


	/**
	 * Reads the left and right inputs from the store by predicate name, pairs their tuples with
	 * the relation named by the middle literal, and projects each pair onto the first two head
	 * variables. The geoID is passed to the result object unchanged.
	 */
	protected QueryResultLDM evalSpatialJoin(Rule joinRule, Hashtable<String, QueryResultLDM> interResults, int geoID) {
		
		ArrayList<Pair<ResultLDM, ResultLDM>> queryResultPair = null;
		QueryResultLDM retRes = null;
		
		//GET SPATIAL PREDICATES
		QueryResultLDM queryResult1 = null;
		QueryResultLDM queryResult2 = null;
		ILiteral leftAtom = null;
		ILiteral rightAtom = null;
		ILiteral spatialAtom = null;
		ILiteral [] bodyLiterals = joinRule.getBodyLiterals();
		
		leftAtom = bodyLiterals[0];
		queryResult1 = interResults.get(leftAtom.getPredicateName());
		
		if (bodyLiterals.length > 1)
			spatialAtom = bodyLiterals[1];
		
		if (bodyLiterals.length > 2)
		{
			rightAtom = bodyLiterals[2];
			queryResult2 = interResults.get(rightAtom.getPredicateName());
		}

		if (spatialAtom != null)
		{
			String relation = spatialAtom.getPredicate().getName();
		
			//SPATIAL JOINS AND SELECTIONS
			if (relation.equals(SpatialPredicatesLDM.KeywordQueryNear))
			{
				// Near keeps pairs whose points lie within mDistBetween; Within keeps pairs whose
				// right geometry contains the left one.
				queryResultPair = evalSpatialRelationNext2(queryResult1.getResults(), queryResult2.getResults());
			}
			else if (relation.equals(SpatialPredicatesLDM.KeywordQueryWithin)) //SELECTION
			{
				queryResultPair  = evalSpatialRelationInside2(queryResult1.getResults(), queryResult2.getResults());
			} 							
			else if (relation.equals(SpatialPredicatesLDM.KeywordQueryIntersects))
			{
				queryResultPair  = evalSpatialRelationIntersect(queryResult1.getResults(), queryResult2.getResults());
			}
			else if (relation.equals(SpatialPredicatesLDM.KeywordQueryDisjoint))
			{
					
			}
			else if (relation.equals(SpatialPredicatesLDM.KeywordQueryEquals))
			{
					
			}
		}
			
		ILiteral headAtom = joinRule.getHeadLiteral();
		ITerm term1 = headAtom.getTerm(0);
		ITerm term2 = headAtom.getTerm(1);
		ArrayList<ResultLDM> tempResults = mergeResultPairs(queryResultPair, term1.toString(), term2.toString());
		retRes = new QueryResultLDM(geoID);
		retRes.mResults = tempResults;				
		
		return retRes;
	}

	/**
	 * Builds one row per pair holding only the two named variables, each taken from the left tuple
	 * or, when null or empty there, from the right tuple. Example: left {X:"a"} and right {Y:"b"}
	 * give {X:"a", Y:"b"}. Rows keep the pair order and duplicates are not removed.
	 */
	private ArrayList<ResultLDM> mergeResultPairs(ArrayList<Pair<ResultLDM, ResultLDM>> resultPairs, String varName1, String varName2) {
						
		ArrayList<ResultLDM> returnResults = new ArrayList<ResultLDM>(); 
		for (Pair<ResultLDM, ResultLDM> resultPair: resultPairs)
		{
			String val1 = resultPair.getValue0().getAttByVar(varName1);
			if (val1 == null || val1.length() == 0)
				val1 = resultPair.getValue1().getAttByVar(varName1);
			String val2 = resultPair.getValue0().getAttByVar(varName2);
			if (val2 == null || val2.length() == 0)
				val2 = resultPair.getValue1().getAttByVar(varName2);
			
			ResultLDM newResult =  new ResultLDM();
			returnResults.add(newResult);
			
			newResult.setAttByVar(varName1, val1);
			newResult.setAttByVar(varName2, val2);
		}			
		
		return returnResults;
	}
	
	/**
	 * Runs one SQL query on the shared connection and copies every row into a new result; an
	 * SQLException is rethrown as a RuntimeException carrying its text, and runtime exceptions
	 * pass through unchanged.
	 */
	protected QueryResultLDM getResultsDB(String mainSQL, int geoID) {
		
		QueryResultLDM queryResult = new QueryResultLDM(geoID);		
		if (mLog)
			System.out.println("SQL: "+mainSQL);
		

		Statement stmt = null;
		try {
			stmt = mConnection.createStatement();
			ResultSet rset = stmt.executeQuery(mainSQL);
			queryResult.fill(rset);
			stmt.close();
		} catch (RuntimeException e) {
			throw e;
		} catch (SQLException e) {
			throw new RuntimeException(e.toString());
		}	

		return queryResult;
	}
	
	/**
	 * Joins left and right through the middle atom: it finds the first variable the left atom
	 * shares with the middle and the first the right atom shares with it, names compared ignoring
	 * case, then keeps each left/right pair whose two values appear together in some middle tuple.
	 */
	protected QueryResultLDM evalNormalJoinThreeAtoms(Rule joinRule, ArrayList<ResultLDM> resultsLeft, ArrayList<ResultLDM> resultsMiddle, ArrayList<ResultLDM> resultsRight)
	{
		ArrayList<Pair<ResultLDM, ResultLDM>> resultPairs = new ArrayList<Pair<ResultLDM, ResultLDM>>();
		
		//ITERATE OVER TERMS
		ILiteral headAtom = joinRule.getHeadLiteral();
		ITerm termProj1 = headAtom.getTerm(0);
		ITerm termProj2 = headAtom.getTerm(1);
		ITerm termJoin1 = null;
		ITerm termJoin2 = null;
		
		ILiteral [] bodyLiterals = joinRule.getBodyLiterals();
		ILiteral leftAtom = bodyLiterals[0];
		ILiteral middleAtom = bodyLiterals[1];
		ILiteral rightAtom = bodyLiterals[2];
		l1: for (ITerm termLeft: leftAtom.getTerms())
		{
			for (ITerm termMiddle: middleAtom.getTerms())
			{
				if (termLeft.toString().equalsIgnoreCase(termMiddle.toString()))
				{
					termJoin1 = termLeft;
					break l1;
				}				
			}
		}		
		
		l3: for (ITerm termRight: rightAtom.getTerms())
		{
			for (ITerm termMiddle: middleAtom.getTerms())
			{
				if (termRight.toString().equalsIgnoreCase(termMiddle.toString()))
				{
					termJoin2 = termRight;
					break l3;
				}					
			}
		}	
		
		
		
		// Keys are "value1|value2"; for middle L(X,Y), M(Y,Z), R(Z,W) a middle row Y=3, Z=7 gives
		// "3|7". Later rows with the same key overwrite earlier ones, which is harmless since only
		// the key's presence is tested.
		Hashtable<String, ResultLDM> middleAtomMatches = new Hashtable<String, ResultLDM>();
		for (ResultLDM tuple1: resultsMiddle)
		{
			String tKey = tuple1.getAttByVar(termJoin1.toString())+"|"+tuple1.getAttByVar(termJoin2.toString());
			middleAtomMatches.put(tKey, tuple1);
		}
		
		for (ResultLDM tupleLeft: resultsLeft)
		{
			for (ResultLDM tupleRight: resultsRight)
			{
				boolean matched = false;					
				if (termJoin1 ==null || termJoin2 == null)
				{
					matched = true;
					continue;
				}

				String t1v1 = tupleLeft.getAttByVar(termJoin1.toString());
				String t2v1 = tupleRight.getAttByVar(termJoin2.toString());
				
				
				// A left tuple with Y=3 and a right tuple with Z=7 build "3|7" and therefore match
				// that middle row; the test is a hash lookup, so the cost is one pass per
				// left/right pair.
				String tKey = t1v1+"|"+t2v1;
				if (middleAtomMatches.containsKey(tKey))
					matched = true;
				else
					matched = false;
				
				if (matched)
				{
					Pair <ResultLDM, ResultLDM> res = new Pair<ResultLDM, ResultLDM>(tupleLeft, tupleRight);
					resultPairs.add(res);					
				}					
			}
		}
		
		// Only the first two head variables survive, each filled from the left tuple first and the
		// right one as fallback.
		ArrayList<ResultLDM> tempResults = mergeResultPairs(resultPairs, termProj1.toString(), termProj2.toString());
		QueryResultLDM retRes = new QueryResultLDM(0);
		retRes.mResults = tempResults;									

		return retRes;
		

	}

	/**
	 * Nested-loop join of two result lists: with joinProjectionVariables the join variable is the
	 * first head term, otherwise the first variable the two body atoms share, names compared
	 * ignoring case. When no shared variable is found every pair is kept, giving a cross product.
	 */
	protected QueryResultLDM evalNormalJoinTwoAtoms(Rule joinRule, ArrayList<ResultLDM> results1, ArrayList<ResultLDM> results2, boolean joinProjectionVariables)
	{
		ArrayList<Pair<ResultLDM, ResultLDM>> resultPairs = new ArrayList<Pair<ResultLDM, ResultLDM>>();
		
		//ITERATE OVER TERMS
		ILiteral headAtom = joinRule.getHeadLiteral();
		ITerm termProj1 = headAtom.getTerm(0);
		ITerm termProj2 = headAtom.getTerm(1);
		ITerm termJoin1 = null;
		
		if (!joinProjectionVariables)
		{
			ILiteral [] bodyLiterals = joinRule.getBodyLiterals();
			ILiteral leftAtom = bodyLiterals[0];
			ILiteral rightAtom = bodyLiterals[1];
			
			o: for (ITerm termLeft: leftAtom.getTerms())
			{
				for (ITerm termRight: rightAtom.getTerms())
				{
					if (termLeft.toString().equalsIgnoreCase(termRight.toString()))
					{
						termJoin1 = termLeft;
						break o;
					}
					
				}
			}		
		}
		else
			termJoin1 = termProj1;
		
		
		for (ResultLDM tuple1: results1)
		{
			for (ResultLDM tuple2: results2)
			{
				if (termJoin1 != null)
				{
					String t1v1 = tuple1.getAttByVar(termJoin1.toString());
					String t2v1 = tuple2.getAttByVar(termJoin1.toString());
					// A pair is kept only when both tuples have a non-null value and the values
					// are equal, e.g. X="5" in both is kept, while X missing on one side drops the
					// pair.
					if ((t1v1 == null || t2v1 == null) || (t1v1 != null && t2v1 != null && !t1v1.equals(t2v1)))
						continue;
				}
					
				
				Pair <ResultLDM, ResultLDM> res = new Pair<ResultLDM, ResultLDM>(tuple1, tuple2);
				resultPairs.add(res);
			}
		}
		
		ArrayList<ResultLDM> tempResults = mergeResultPairs(resultPairs, termProj1.toString(), termProj2.toString());
		QueryResultLDM retRes = new QueryResultLDM(0);
		retRes.mResults = tempResults;									

		return retRes;

	}
	
	/**
	 * Creates the continuous view for a stream aggregate atom and returns its name.
	 */
	private String createAggregateAtomView(ILiteral aggregateAtom, String sessionID,	int aggCount) throws Exception 
	{
		// The extra parameter is "function,window", e.g. "avg,30" gives AVG(x) over "30 seconds";
		// function names match ignoring case, and an unknown one throws.
		String paramText =  aggregateAtom.getAddParameter();
		String [] aggPara = paramText.split(",");
		String aggFkt = aggPara[0];
		if (aggFkt.equalsIgnoreCase("count"))
			aggFkt = "COUNT(x)";
		else if (aggFkt.equalsIgnoreCase("avg"))
			aggFkt = "AVG(x)";
		else if (aggFkt.equalsIgnoreCase("sum"))
			aggFkt = "SUM(x)";
		else if (aggFkt.equalsIgnoreCase("max"))
			aggFkt = "MAX(x)";
		else if (aggFkt.equalsIgnoreCase("min"))
			aggFkt = "MIN(x)";
		else if (aggFkt.equalsIgnoreCase("last"))
			aggFkt = "(array_agg(x))[array_upper(array_agg(x), 1)]";
		else if (aggFkt.equalsIgnoreCase("first"))
			aggFkt = "(array_agg(x))[1]";
		else if (aggFkt.equalsIgnoreCase("line"))
			aggFkt = "'LINESTRING (' || string_agg(x, ', ') || ')' ";
		else if (aggFkt.equalsIgnoreCase("line_angle"))					
			aggFkt = "MAX(trunc(random() * 10 + 2))";
		else
			throw new Exception("Spatial aggregate not supported");
							
		// A missing second part throws ArrayIndexOutOfBoundsException and a non-number throws
		// NumberFormatException.
		int window = Integer.parseInt(aggPara[1]);	
		// Example: session "123", predicate "speed", aggCount 2 give "V_123_speed2_f".
		String aggregateView = "V_"+sessionID+"_"+aggregateAtom.getPredicate().getName()+aggCount+"_f";						
		
		// The six values fill the template's specifiers in this order: view name, window, grouping
		// id column, aggregate expression, value column, and the source stream
		// "stream_<predicate>".
		Object [] args0 = new Object[6];
		args0[0] = aggregateView;
		args0[1] = window+" seconds";
		ITerm term1 = aggregateAtom.getTerm(0);
		args0[2] = "iid_"+term1.toString();		
		args0[3] = aggFkt;
		ITerm term2 = aggregateAtom.getTerm(1);
		args0[4] = "att_"+term2.toString();
		args0[5] = "stream_"+aggregateAtom.getPredicateName();		

		String queryAggTemp =  Util.getContentEnBloc("templates/query_ldm_agg_tmpl.rq");
		
		String aggQuery = String.format(queryAggTemp, args0);
		
		mConnection.executeStatement(aggQuery);	
		
		return aggregateView;
	}
	
	/**
	 * Rewrites the normal atoms into a SPARQL query and materializes it as a view via Owlgres.
	 */
	private String evalNormalAtoms(ILiteral [] normalAtoms, String sessionID, String namePostix)
	{
		String queryVar = "";
		String queryWhere= "";
		StringWriter whereWriter = new StringWriter();				
		int viewColumns = 1;
		HashSet<String> headVarHash = new HashSet<String>();
		ArrayList<String> headVar = new ArrayList<String>();
		ArrayList<ILiteral> buildInLiterals =  new ArrayList<ILiteral>();
		
		
		// Unary atoms become "?S rdf:type tuwt:Sensor." and binary atoms "?S tuwt:hasValue ?V.";
		// atoms of arity above two throw UnsupportedOperationException.
		for (ILiteral lit: normalAtoms)
		{
			if (lit instanceof BuiltInLiteral)
			{
				buildInLiterals.add(lit);
			}
			else if (lit.getArity() == 1)
			{
				String varName = lit.getTerm(0).toString();
				whereWriter.write("?"+varName);
				whereWriter.write(" rdf:type ");
				whereWriter.write(" tuwt:"+lit.getPredicate().getName());															
				whereWriter.write(". \n");
				
				// The set drops repeated variables while the list keeps first-seen order, so
				// Sensor(S), hasValue(S, V) select "?S ?V" in that order.
				if (!headVarHash.contains(varName))
					headVar.add("?"+varName);
				
				headVarHash.add(varName);					
			}
			else if (lit.getArity() == 2)
			{
				String varName1 = lit.getTerm(0).toString();
				String varName2 = lit.getTerm(1).toString();
				whereWriter.write(" ?"+varName1);
				
				whereWriter.write(" tuwt:"+lit.getPredicate().getName());
				
				
				
				whereWriter.write(" ?"+varName2);
				whereWriter.write(". \n");
				
				if (!headVarHash.contains(varName1))
					headVar.add("?"+varName1);
				
				headVarHash.add(varName1);											
				if (!headVarHash.contains(varName2))
					headVar.add("?"+varName2);
				headVarHash.add(varName2);				
			}
			else if (lit.getArity() > 2)
			{
				throw new UnsupportedOperationException();
			}
		}

		for (String headVarName: headVar)
		{
			if (queryVar.length() > 0)
				queryVar += " ";
			queryVar += headVarName;
		}	

		String querySparql =  Util.getContentEnBloc("templates/query_ldm_nor_tmpl.rq");
		
		// The template takes the space-separated variable list first and the accumulated triple
		// patterns second.
		Object [] formatArgs = new Object [2];
		formatArgs[0] = queryVar;			
		formatArgs[1] = whereWriter.toString();
		String owlgresQuery = String.format(querySparql, formatArgs);
		
		String viewName = "V_"+sessionID+"_"+namePostix;
		
		if (owlgresQuery != null)					
		{
			callOwlgres(owlgresQuery, viewName, viewColumns);
		}
		else
		{
			return "";
		}
		
		return viewName;
	}

	/**
	 * Pairs every left feature with every right feature whose geometries intersect, skipping
	 * tuples without geometry. A key of both ids, e.g. "7_12", keeps each id pair once even when
	 * the inputs repeat features; pairs are stored left first, matching mergeResultPairs' fallback
	 * order.
	 */
	protected ArrayList<Pair<ResultLDM, ResultLDM>> evalSpatialRelationIntersect(ArrayList<ResultLDM> results1, ArrayList<ResultLDM> results2) {
		ArrayList<Pair<ResultLDM, ResultLDM>> results = new ArrayList<Pair<ResultLDM,ResultLDM>>();

		HashSet<String> alreadyAdded = new HashSet<String>();
		for (int j=0; j<results2.size(); j++)
		{
			ResultLDM feat2 = results2.get(j);
			Geometry geo2 = feat2.getGeometry();
			if (geo2 == null)
				continue;
			
			for (int i=0; i<results1.size(); i++)
			{
				ResultLDM feat1 = results1.get(i);
				Geometry geo1 = feat1.getGeometry();
				if (geo1 == null)
					continue;
				if (geo2.intersects(geo1))
				{
					String tKey = feat1.getID()+"_"+feat2.getID();
					if (!alreadyAdded.contains(tKey))
					{
						Pair <ResultLDM, ResultLDM> res = new Pair<ResultLDM, ResultLDM>(feat1, feat2);
						results.add(res);
						alreadyAdded.add(tKey);
					}
				}					
			}
		}
		return results;
	}

	/**
	 * Keeps a pair when the right geometry contains the left one; unlike the intersect version it
	 * does not remove repeated id pairs.
	 */
	protected ArrayList<Pair<ResultLDM, ResultLDM>> evalSpatialRelationInside2(ArrayList<ResultLDM> results1, ArrayList<ResultLDM> results2) {
		ArrayList<Pair<ResultLDM, ResultLDM>> results = new ArrayList<Pair<ResultLDM,ResultLDM>>();

		for (int j=0; j<results2.size(); j++)
		{
			ResultLDM feat2 = results2.get(j);
			Geometry geo2 = feat2.getGeometry();
			if (geo2 == null)
				continue;
			
			for (int i=0; i<results1.size(); i++)
			{
				ResultLDM feat1 = results1.get(i);
				Geometry geo1 = feat1.getGeometry();
				if (geo1 == null)
					continue;
				if (geo2.contains(geo1))
				{
					Pair <ResultLDM, ResultLDM> res = new Pair<ResultLDM, ResultLDM>(feat1, feat2);
					results.add(res);
				}					
			}
		}
		return results;
	}

	/**
	 * Builds a point from each tuple's attributes and keeps pairs whose haversine distance is at
	 * most mDistBetween, so a distance equal to the limit counts. Y is passed as latitude and X as
	 * longitude, both in radians.
	 */
	protected ArrayList<Pair<ResultLDM, ResultLDM>> evalSpatialRelationNext2(ArrayList<ResultLDM> pois1, ArrayList<ResultLDM> pois2) {
		
		ArrayList<Pair<ResultLDM, ResultLDM>> results = new ArrayList<Pair<ResultLDM,ResultLDM>>();
		for (int i=0; i<pois1.size(); i++)
		{
			ResultLDM poi1 = pois1.get(i);
			poi1.createPointFromAtts();
			for (int j=0; j<pois2.size(); j++)
			{
				ResultLDM poi2 = pois2.get(j);
				poi2.createPointFromAtts();
				// The radius is GeoUtil.EARTH_RADIUS times 1000, and the distance comes out in the
				// unit of that radius, which is the unit mDistBetween must use.
				double dist = DistanceUtils.haversine(Math.toRadians(poi1.getPoint().getY()), Math.toRadians(poi1.getPoint().getX()), Math.toRadians(poi2.getPoint().getY()), Math.toRadians(poi2.getPoint().getX()), GeoUtil.EARTH_RADIUS * 1000);		
				if (dist <= mDistBetween)
				{
					Pair <ResultLDM, ResultLDM> res = new Pair<ResultLDM, ResultLDM>(poi1, poi2);
					results.add(res);
				}	
			}
		}
		return results;
	}

	/**
	 * Passes the inherited connection settings, target view name, schema "public", column count
	 * and SPARQL text to queryRewrite.main; runtime exceptions from it reach the caller unchanged.
	 */
	private void callOwlgres(String sparqlQuery, String viewName, int columns) 
	{
		try
		{
			queryRewrite.main(mHost, mDB, mUser, mPw, true, true, viewName, "public", columns, sparqlQuery);
		}
		catch(RuntimeException e)
		{			
			throw e;
		}	              
	}
}

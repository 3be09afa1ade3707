/*
 * Finds points of interest between a start and an end point and routes through them. evalQuery
 * rewrites the query into SQL view statements and runs them, then builds a box around both points
 * and queries inside it. If that finds nothing it retries once with a wider box, and optionally
 * narrows the results with a second query that applies the spatial relation. It then asks the
 * router for via routes and returns them as XML. The database connection opened at the start is
 * closed per session in the finally block, even when a step throws.
 */
package edu.pelvolix.kbs.search;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import edu.pelvolix.kbs.db.QueryResultGIS;
import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.routing.PointOfInterest;
import edu.pelvolix.kbs.routing.RouteResults;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.javatuples.Pair;
import org.javatuples.Septet;

public class SemSearchVIA extends SemSearch {

	/**
	 * Compared with estimateSize(), which returns 0 to 9, so at Integer.MAX_VALUE the box search
	 * branch is always taken.
	 */
	public static int Eval_Poi_Threshold = Integer.MAX_VALUE;

	public static int Result_Limit = 10;
	
	/**
	 * Buffer used for the first box around the two points; BUFFER_Distance_Box2, ten times larger,
	 * is used only for the retry when the first box returns no rows.
	 */
	public static double BUFFER_Distance_Box1 = 0.002;

	public static double BUFFER_Distance_Box2 = 0.020;

	protected static String PointfileName = "input_points_VIA.rq";

	

	public SemSearchVIA() {

	}

	/**
	 * from_to must hold at least two "x,y" pairs separated by ";": the first is start A and the
	 * second is end B, otherwise the split indexing in evalQuery throws.
	 */
	public SemSearchVIA(String query, String from_to, String mots, int timeLimit, String startTime, boolean log, boolean outputResults, String userId, 
			Map<String, String> optionsMap) {

		this();

		this.mQuery = query;
		this.mPoints = from_to;
		this.mMots = mots;
		this.mTimeLimit = timeLimit;
		this.mStartTime = startTime;
		this.mLog = log;
		this.mOuputResults = outputResults;
		this.mUserId = userId;
		this.mOptionsMap = optionsMap;
	}

	//Main query eval
	@Override
	public String evalQuery(boolean keywords) throws Exception {

		
		String spatialRelation = null;
		// get session id
		Random ranGen = new Random();
		// Random non-negative id appended to the temporary view names and passed to closeDB, so
		// this run's views carry their own suffix.
		String sessionID = Integer.toString(ranGen.nextInt(Integer.MAX_VALUE));

		printTime("Eval Via Started for: " + sessionID);

		this.connectDB();
		try {
			String[] points = this.mPoints.split(";");

			// create sql query
			Septet<String, String, String, String, String, String, String> unionSqls = null;

			if (keywords)
				unionSqls = mRewritter.createKBQueryFromKeywords(this.mQuery,
						this.mSchema, this.mTemporaryViews, sessionID);
			else
				unionSqls = mRewritter.createKBQueryFromCQ(this.mQuery, this.mSchema,
						this.mTemporaryViews, sessionID);

			if (unionSqls.getValue6() != null)
				this.mEvents = true;
			// A null first statement means the rewrite produced no query, so empty routes are
			// returned without touching the database.
			if (unionSqls.getValue0() != null) {

				mConnection.executeStatement(unionSqls.getValue0());
			
				// Only when a second view exists is there a spatial relation (value3) linking the
				// two views.
				if (unionSqls.getValue1() != null) {
					mConnection.executeStatement(unionSqls.getValue1());
					this.mMultipleViews = true;
				
					spatialRelation = unionSqls.getValue3();
				}

				printTime("Onto Query Created: " + unionSqls.getValue5());

				// create union and intersection views and write spatial sql query
				int actualGeoID = mRewritter.GetInfoItemA().geometryID;

				String[] psA = points[0].split("[,]");
				Point pointA = GeoUtil.createPoint(psA[0], psA[1], actualGeoID, true);
				String[] psB = points[1].split("[,]");
				Point pointB = GeoUtil.createPoint(psB[0], psB[1], actualGeoID, true);
			
				int estimSize = this.estimateSize();
			
				RouteResults routes = null;
			
			
				if(estimSize < this.Eval_Poi_Threshold){
				
					// Besides the box geometry, the returned point serves as the reference point
					// for every spatial query below.
					Pair<Geometry, Point> retPair = GeoUtil.createBox2DForIso(pointA, pointB,
							BUFFER_Distance_Box1, actualGeoID, this.mLog);
	
					String box2D = GeoUtil.writeToWKB(new Geometry[] { retPair.getValue0() },false);
						
					printTime("Corridor Calculated");
	
					// do the semantic search
					String mainSQL1 = null;
					String mainSQL2 = null;
				
					boolean measureStartEnd = false;
				
					// With public transport among the modes, start and end points are passed on so
					// the spatial query can measure against them.
					if(this.mMots.contains(this.Router_Modality_Public)){
						measureStartEnd = true;
					}
					// Optimized form runs view A without the relation, and view B separately for
					// the later filter; otherwise a single joined query applies spatialRelation
					// directly.
					if (OptimizeSpatialQuery && spatialRelation != null) {
	
						mainSQL1 = mRewritter.createSpatialQuery(
								QueryRewritter.OwlgresUnionsNameA + sessionID, null,
								box2D, retPair.getValue1(), this.mDistBetween, null,
								false, measureStartEnd, pointA, pointB, this.mEvents,
								this.mStartTime, null, null);
	
						mainSQL2 = mRewritter.createSpatialQuery(
								QueryRewritter.OwlgresUnionsNameB + sessionID, null,
								box2D, retPair.getValue1(), this.mDistBetween, null,
								true, measureStartEnd, pointA, pointB, false, this.mStartTime,
								null, null);
	
					} else
						mainSQL1 = mRewritter.createSpatialQuery(
								QueryRewritter.OwlgresUnionsNameA + sessionID,
								QueryRewritter.OwlgresUnionsNameB + sessionID, box2D,
								retPair.getValue1(), this.mDistBetween, spatialRelation, false,
								measureStartEnd, pointA, pointB, this.mEvents, this.mStartTime, null,
								null);
	
					printTime("Spatial Query Created");
	
					// run the spatial query
					QueryResultGIS queryResult = getResults(mainSQL1, actualGeoID, true);
	
					printTime("Query Run with Instances: " + queryResult.getSize());
				
					//if no POIs found in the box
					if(queryResult.getSize() == 0)
					{
						// retry with a larger box
						retPair = GeoUtil.createBox2DForIso(pointA, pointB, BUFFER_Distance_Box2, actualGeoID, this.mLog);
		
						// The retry always uses the joined form, whatever OptimizeSpatialQuery
						// says.
						box2D = GeoUtil.writeToWKB(new Geometry[] { retPair.getValue0() },false);
							
						// do the semantic search
						 mainSQL1 = mRewritter.createSpatialQuery(
									QueryRewritter.OwlgresUnionsNameA + sessionID,
									QueryRewritter.OwlgresUnionsNameB + sessionID, box2D,
									retPair.getValue1(), this.mDistBetween, spatialRelation, false,
									measureStartEnd, pointA, pointB, this.mEvents, this.mStartTime, null,
									null);
		
							// run the spatial query
						  queryResult = getResults(mainSQL1, actualGeoID, true);
		
						  printTime("Query Run 2. time with Instances: " + queryResult.getSize());
						  // the joined query applies the spatial relation itself, so no filter follows
						  mainSQL2 = null;
					}
	
					// if optimized get final results
					ArrayList<PointOfInterest> pois= queryResult.selectPOIs(false,null);
				
					// mainSQL2 is null after a retry, which skips the filter.
					if(this.OptimizeSpatialQuery && spatialRelation != null && mainSQL2 != null)
						pois = getResultsWithSpatialPredicats(spatialRelation, null, mainSQL2, null, actualGeoID,pois,false,null);
	
					////////////////////////
					// DO ROUTING
					int resLimit = Result_Limit;
	
					// call router, this can deliver less than 'resLimit' number of routes
					 routes = mRouterAccess.getViaRoutes(sessionID, pointA,
								pointB, pois, resLimit, this.mMots, this.mStartTime,
								this.mTimeLimit, false, this.mLog, unionSqls.getValue5(), this.mUserId, this.mOptionsMap);
	
					printTime("Routes Calculated: (" + routes.getStats() + ")");
				}
				else
					printTime("Var. B, Corridor Calculated");
			

				printTimeTotal("Eval Via Ended");
				if (this.mOuputResults && this.mLog) {
					this.printOut(routes,false);
				}

				return routes.serializeToXml(true);

			} else {
				//empty query
				RouteResults routes = mRouterAccess.getEmptyRoutes(sessionID, null, this.mMots,
						this.mStartTime, this.mTimeLimit, unionSqls.getValue5());

				return routes.serializeToXml(true);
			}
		} finally {
			// Runs on both return paths and on exceptions, dropping this session's state.
			closeDB(sessionID);
		}
	}

	//VARIATING METHODS
	protected int estimateSize(){
		// Uniform in 0 to 9, independent of the query.
		Random randomGen = new Random();
		return randomGen.nextInt(10);
	}
	


}

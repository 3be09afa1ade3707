package edu.pelvolix.kbs.search;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.buffer.BufferOp;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import edu.pelvolix.kbs.db.QueryResultGIS;
import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.geo.SimpleGMLWriter;
import edu.pelvolix.kbs.routing.PointOfInterest;
import edu.pelvolix.kbs.routing.RouteResults;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.javatuples.Septet;

/**
 * Search around one start point: POIs are found inside a corridor around the origin and then
 * routed to from that origin. The default strategy is B1.
 */
public class SemSearchNR extends SemSearch {

	/**
	 * Passed to the router as the maximum number of routes; the router may return fewer.
	 */
	public static int Result_Limit = 10;
	/**
	 * Time limit applied when the caller passes 0.
	 */
	public static int DefaultTimeLimit = 900;

	protected boolean doubleCheckContainment = true;

	protected static SimpleGMLWriter Simple_GMLWriter = new SimpleGMLWriter();

	public SemSearchNR() {
		this.mStrategy = "B1";
	}
	
	//for determining search strategy used for the isochrone involved to define the search corridor 
	//strategy = A: only get the corridor
	// B1/B2: get the corridor by creating buffer on the isochrone
	
	public SemSearchNR(String query, String from, String mots,
			int timeLimit, String startTime, String userId, Map<String, String> optionsMap) {
		this();

		this.mQuery = query;
		this.mPoints = from;
		this.mMots = mots;
		this.mTimeLimit = timeLimit;
		this.mStartTime = startTime;
		this.mUserId = userId;
		this.mOptionsMap = optionsMap;

		// Only exactly 0 is replaced; a negative limit is kept as given.
		if (this.mTimeLimit == 0)
			this.mTimeLimit = DefaultTimeLimit;
	}

	//MAIN METHOD
	@Override
	public String evalQuery(boolean keywords) throws Exception {

		String spatialRelation = null;
		String spatialRelation2 = null;

		// get session id
		Random ranGen = new Random();
		// Non-negative random number that is appended to the temporary view names, the isochrone
		// details and the buffer log file name of this evaluation.
		String sessionID = Integer.toString(ranGen.nextInt(Integer.MAX_VALUE));

		printTime("Eval NR Started: " + sessionID);

		// connect to db, if necessary
		this.connectDB();
		try {

			// get start location from parameter
			String[] points = this.mPoints.split(";");
		
			// create sql query
			Septet<String, String, String, String, String, String, String> unionSqls = null;

			if (keywords)
				unionSqls = mRewritter.createKBQueryFromKeywords(this.mQuery,
						this.mSchema, this.mTemporaryViews, sessionID);
			else
				unionSqls = mRewritter.createKBQueryFromCQ(this.mQuery, this.mSchema,
						this.mTemporaryViews, sessionID);

			// A seventh query part that is not null switches on event handling for the spatial query.
			if (unionSqls.getValue6() != null)
				this.mEvents = true;

			// A null first view statement means the query produced nothing, so empty routes are
			// returned without a spatial search.
			if (unionSqls.getValue0() != null) {

				mConnection.executeStatement(unionSqls.getValue0());

				if (unionSqls.getValue1() != null) {
					this.mMultipleViews = true;
					mConnection.executeStatement(unionSqls.getValue1());
					spatialRelation = unionSqls.getValue3();

					//some query triples may vanish because of not functional property relations
					//then, the spatial relation2 would also disappear
					if (unionSqls.getValue2() != null) {
						this.mMultipleViews2 = true;
						mConnection.executeStatement(unionSqls.getValue2());
						spatialRelation2 = unionSqls.getValue4();
					}

				}

				printTime("Onto Query Created: " + unionSqls.getValue5());
			
				// create union and intersection views and write spatial sql query
				int actualGeoID = mRewritter.GetInfoItemA().geometryID;

				//getting the starting query point
				String[] ps = points[0].split("[,]");
				// Only the first ';'-separated point is used, and it must hold at least two
				// comma-separated values, or this throws.
				Point origin = GeoUtil.createPoint(ps[0], ps[1], actualGeoID, true);

				String isochBufferWKB = null;
				Geometry[] isochBufferFull = null;
				// Strategy A keeps isochBufferFull null, so the later POI selection gets no geometries
				// to check against.
				if (mStrategy.equals("A")) {
					printTime("Corridor Received");
					isochBufferWKB = GeoUtil.createBox2DForIso(origin, actualGeoID	, mDist, mLog);
					doubleCheckContainment = false;
				} else if (mStrategy.contains("B")) {
					// get isochone/iso. and iso lines from router (should be one starting point, only!)
					Geometry[] gc = mRouterAccess.getIsochrone(sessionID, origin, this.mMots, this.mStartTime,
							this.mTimeLimit, this.mLog, this.mUserId,this.mOptionsMap);

					printTime("Corridor Received");
					// Any strategy containing "B" asks the router for an isochrone. Only "B1" and "B2"
					// are buffered; other B strategies keep the raw geometries.
					isochBufferFull = createBufferForIso(gc, mLog, mStrategy,sessionID);
				
					isochBufferWKB = GeoUtil.writeToWKB(isochBufferFull,true);
				
					doubleCheckContainment = false;
				
					//FOR COVERAGE: keep isochrone geometry (for coverage claculation, the one without buffering)
					mRouterAccess.storeIsochroneDetails(sessionID,gc,Geometry_Factory,mComplexIsochrone,mLog);
				}

				printTime("Corridor Calculated");

				// do the semantic search
				String mainSQL1 = null;
				String mainSQL2 = null;
				String mainSQL3 = null;

				// Optimized path: one query per view without the spatial relation, which is applied
				// afterwards in getResultsWithSpatialPredicats.
				if (OptimizeSpatialQuery && spatialRelation != null ) {

					mainSQL1 = mRewritter.createSpatialQuery(
						QueryRewritter.OwlgresUnionsNameA + sessionID, null,
						isochBufferWKB, origin, this.mDistBetween, null,
						false, false, null, null, this.mEvents, this.mStartTime, null,
						null);
				 
					mainSQL2 = mRewritter.createSpatialQuery(
							QueryRewritter.OwlgresUnionsNameB + sessionID, null,
							isochBufferWKB, origin, this.mDistBetween, null,
							true, false, null, null, false, this.mStartTime,null, null);

					// The third view query exists only when the rewriter produced a second spatial
					// relation.
					if (spatialRelation2 != null) {
					
						mainSQL3 = mRewritter.createSpatialQuery(
								QueryRewritter.OwlgresUnionsNameC + sessionID, null,
								isochBufferWKB, origin, this.mDistBetween, null,
								true, false, null, null, false, this.mStartTime,null, null);

					
					}

				} else
				{
				
					// Unoptimized path: a single query that joins the views with both spatial
					// relations, either of which may be null.
					mainSQL1 = mRewritter.createSpatialQuery(
							QueryRewritter.OwlgresUnionsNameA + sessionID,
							QueryRewritter.OwlgresUnionsNameB + sessionID,
							isochBufferWKB, origin, this.mDistBetween, spatialRelation,
							false, false, null, null, this.mEvents, this.mStartTime,
							QueryRewritter.OwlgresUnionsNameC + sessionID,
							spatialRelation2);
				}

				printTime("Spatial Query Created");

				// run the spatial query
					QueryResultGIS queryResult = getResults(mainSQL1, actualGeoID,true);

				//filter the results
				ArrayList<PointOfInterest> pois= queryResult.selectPOIs(this.doubleCheckContainment, isochBufferFull);

				// if optimized get final results
				if (this.OptimizeSpatialQuery && spatialRelation != null) {
					// mainSQL3 is null here when there is no second relation.
					pois = getResultsWithSpatialPredicats(spatialRelation,
							spatialRelation2, mainSQL2, mainSQL3, actualGeoID, pois,doubleCheckContainment,isochBufferFull);
				}

				//query run and print out the number of POIS
				printTime("Query Run with Instances: " + pois.size());

				////////////////////////
				// DO ROUTING
				int resLimit = Result_Limit;

				// call router, this can deliver less than 'resLimit' number of routes
				RouteResults routes = mRouterAccess.getRoutes(sessionID, origin, pois, resLimit, this.mMots,
						this.mStartTime, this.mTimeLimit, false, this.mLog,
						unionSqls.getValue5(), this.mUserId,this.mOptionsMap);

				printTime("Routes Calculated: (" + routes.getStats() + ")");
			
				printTimeTotal("Eval NR Ended");

			
				if (this.mOuputResults && this.mLog) {
					this.printOut(routes, false);
				}

				return routes.serializeToXml(true);

			}
		
			else {
				//empty query
				RouteResults routes = mRouterAccess.getEmptyRoutes(sessionID,
						null, this.mMots, this.mStartTime, this.mTimeLimit,
						unionSqls.getValue5());
				return routes.serializeToXml(true);
			}

		} finally {
			closeDB(sessionID);
		}
	}

	//use this to determine how to create the bufer around iso. lines
	protected Geometry[] createBufferForIso(Geometry[] geometries, boolean log, String strategy, String sessionID) {

		// Strategy B1 buffers each geometry separately and writes the results into the given
		// array, replacing its entries. B2 first merges the lines, so adjacent lines buffer as one
		// shape, and returns a new array. With any other strategy the input is returned unchanged.
		if(strategy.equals("B1")){
				//buffer single iso lines (square end caps)
				for (int i = 0; i < geometries.length ; i++) {

										
					Geometry g = geometries[i];
					
					if(g!= null){
						// Null entries stay null.
						Geometry gb = g.buffer(Buffer_Distance_Iso,Buffer_Quadrant_Segments,BufferOp.CAP_SQUARE);
						geometries[i]=gb;
					}
				}
			

			}else if(strategy.contains("B2")){
				

				//this make the buffering overlapping creating base for complex mulit polygons		
				LineMerger lineMerger = new LineMerger();
				GeometryCollection gc  = new GeometryCollection(geometries, Geometry_Factory);
				// LineMerger takes only the linear parts of the collection. Other geometry types
				// are not in its output.
				lineMerger.add(gc);
				
				ArrayList merged_geos = (ArrayList) lineMerger.getMergedLineStrings();

				//merged_geos2 are buffer geometries
				ArrayList<Geometry> merged_geos2 = new ArrayList<Geometry>();

					for (int i = 0; i < merged_geos.size() ; i++) {

						Geometry g = (Geometry) merged_geos.get(i);
						
						if(g!= null){
							Geometry gb = g.buffer(Buffer_Distance_Iso,Buffer_Quadrant_Segments,BufferOp.CAP_SQUARE);
							merged_geos2.add(gb);
						}
					}
						
				// May be shorter than the input, since pieces are merged and nulls are skipped.
				geometries = merged_geos2.toArray(new Geometry[merged_geos2.size()]);
			}
		// Writes the buffers as GML under log/, named by the session id.
		if(log){
			Simple_GMLWriter.writeGeometry(geometries, "log/BufferIso_"+sessionID+".gml");
		}
		return geometries;
		
		
	}

}

/*
 * Direct routing search: the full constructor stores the endpoints, travel mode, time limit, start
 * time, user and options. evalQuery turns the two points into geometries, asks the router facade
 * for direct routes under a random session id, and returns them as XML.
 */
package edu.pelvolix.kbs.search;

import com.vividsolutions.jts.geom.Point;

import edu.pelvolix.kbs.db.StoreConnectionPostgreSQL;
import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.routing.RouteResults;

import java.util.Map;
import java.util.Random;

public class SemSearchDirect extends SemSearch
{
	public static int Eval_Poi_Threshold = Integer.MAX_VALUE;
	public static int Result_Limit = 10;
	
	public static double BUFFER_Distance_Box1 = 0.002;
	public static double BUFFER_Distance_Box2 = 0.02;
	
	protected static String PointfileName = "input_points_VIA.rq";
	
	
	public SemSearchDirect()
	{
		super();
	}
	
	public SemSearchDirect(String from_to, String mots, int timeLimit, String startTime, String userId, Map<String, String> optionsMap)
	{
		this();
			
		mPoints = from_to;
		mMots = mots;
		mTimeLimit = timeLimit;
		mStartTime = startTime;
		mUserId = userId;
		mOptionsMap = optionsMap;		
	}
	
	/**
	 * Opens its own connection with the default connect call and sets the search path; the
	 * connection is closed in finally, even when parsing or routing fails.
	 */
	public String evalQuery(boolean keywords) throws Exception
	{
		String[] psA, psB, points;
		RouteResults routes;
		Point pointA, pointB;
		Random ranGen;
		int actualGeoID;
		String sessionID;

		ranGen = new Random();
		sessionID = Integer.toString(ranGen.nextInt(Integer.MAX_VALUE)); 
		
		printTime("Eval Direct Started");
		
		//Set up DB
		this.mConnection = new StoreConnectionPostgreSQL(mHost, mDB, mUser, mPw);
		this.mConnection.connect();
		setUpDB(true);
		try
		{
		
			//read parameters
			points = mPoints.split(";");

			// The input must look like "x1,y1;x2,y2" with each part at least two characters long;
			// a part without a comma throws ArrayIndexOutOfBoundsException at psA[1].
			if ( points.length < 2 || points[0].length() < 2 || points[1].length() < 2)
				throw new Exception("Invalid input parameter: Point A and B have to be defined as --p \"p1x,p1y;p2x,p2y\" ");
		
			actualGeoID = this.mSchema.getDefaultInfoItem().geometryID;
		
			psA = points[0].split("[,]");
			pointA = GeoUtil.createPoint(psA[0], psA[1], actualGeoID, true);
		
			psB = points[1].split("[,]");
			pointB = GeoUtil.createPoint(psB[0], psB[1], actualGeoID, true);
	
			//get routes
			routes = this.mRouterAccess.getDirectRoutes(sessionID, pointA, pointB, this.mMots, this.mStartTime, this.mTimeLimit, false, mLog, mUserId, mOptionsMap);
			printTime("Routes Calculated");
		
		}
		finally
		{
			//Close DB
			this.mConnection.close();
		}
		
		// The readable listing appears only when both output and logging are on.
		if ( mOuputResults && mLog)
			printOut(routes, false);
		
		//Return results in XML format
		return routes.serializeToXml(true);
	}
	
	/**
	 * Returns a random number from 0 to 9.
	 */
	protected int estimateSize()
	{
		Random randomGen = new Random();
		
		return randomGen.nextInt(10);
	}
}

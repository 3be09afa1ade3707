/*
 * Sends routing and isochrone requests to a remote routing service over HTTP GET, parses the
 * replies into Route, RouteResults and Geometry objects, and caches the raw replies in a local
 * Redis store under session-keyed names. getRoutes, getViaRoutes and getDirectRoutes each build a
 * parameter list with createAITServiceParameter, call the service, split the reply on
 * AIT_RouteSeparator, and store each route's XML in the hash "Rts_" + session id. getRouteDetails
 * reads these back by route id. storeIsochroneDetails and getIsochroneDetails write and read GML
 * under "Iso_" + session id, and clearRouteCache removes both kinds of keys. Every instance opens
 * its own Redis connection and reads the router host once, in the constructor.
 */
package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.algorithm.ConvexHull;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.geo.SimpleGMLReader;
import edu.pelvolix.kbs.geo.SimpleGMLWriter;
import edu.pelvolix.kbs.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.opensphere.geometry.algorithm.ConcaveHull;

import redis.clients.jedis.Jedis;

public class RouterFacade {

	/*
	 * names of the edges identifying the main route (via route or route to a POI)
	 */
	protected static String Edge_VIA = "VIA";
	/**
	 * Edge names handed to fillDetails so that a route parser can pick out its main leg: TO for
	 * routes to a POI, VIA for routes through one.
	 */
	protected static String Edge_TO = "TO";
	
	/*
	 * REST service paths for AIT
	 */
	
	// AIT routing engine running on port 8080
	protected static int AIT_Port = 8080;
	// path to get the routes
	protected static String AIT_Server_Path_GetRoutes = "myits-ws/rest/getRoutes";
	
	// path to get an isochrone shape describing the reachable area within the given time limit
	protected static String AIT_Server_Path_GetIso = "myits-ws/rest/getIsochrone";
	// as above but results are described as WKT
	protected static String AIT_Server_Path_GetIsoWkt = "myits-ws/rest/getIsochroneWkt";
	
	// path to get a complete route using given POI points as via-points and returns splitted routes separated by RouteSeparator-String
	protected static String AIT_Server_Path_GetViaRoutes = "myits-ws/rest/getViaRoutes";

	// request isochrones as WKT instead of GML
	protected static boolean IsoAsWkt = true;
	
	// parameters to be send along
	protected static String AIT_Param_User = "userId";
	protected static String AIT_Param_From = "from";
	protected static String AIT_Param_To = "to";
	protected static String AIT_Param_Via = "via";
	protected static String AIT_Param_MOT = "mot";
	protected static String AIT_Param_StartTime = "startTime";
	protected static String AIT_Param_TimeLimit = "timeLimitSeconds";

	// string used to separate different routes inside one response
	public static String AIT_RouteSeparator = "######";
	/**
	 * Prefix of the Redis hashes holding route XML: one hash per session id, with route ids as
	 * fields.
	 */
	protected static String JedisRoutesNames = "Rts_"; 
	/**
	 * Prefix of the plain Redis string keys holding one isochrone GML text per session id.
	 */
	protected static String JedisIsoNames = "Iso_";
	
	/**
	 * Single connection shared by every cache read and write of this instance.
	 */
	protected Jedis mJedis;
	/**
	 * Source of fallback route ids, drawn from 0 to Integer.MAX_VALUE - 1 whenever a parsed route
	 * carries no Id.
	 */
	protected Random mRanGen;
	
	/**
	 * Host taken from the "routerhost" property; it stays null if the properties file cannot be
	 * read.
	 */
	protected String mAIT_Server;
	
	protected static PrecisionModel mPrecisionModel = new PrecisionModel(PrecisionModel.FLOATING);
	/**
	 * Factory shared by all instances and used to build geometries when isochrones are parsed from
	 * WKT.
	 */
	protected static GeometryFactory mGeometryFactory = new GeometryFactory(mPrecisionModel);
		
	public RouterFacade() {
		mJedis = new Jedis("localhost");
		mRanGen = new Random();
		Properties properties = new Properties();
		// The properties file is read once per instance; on an IOException the stack trace is
		// printed and construction still completes.
		try (FileInputStream in = new FileInputStream(SemSearchCli.PropertiesFileName)) {
			properties.load(in);
			mAIT_Server = properties.getProperty("routerhost");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the area reachable from start within timeLimit and returns its parts as geometries.
	 * An empty or null startTime is replaced by the current local time. Because IsoAsWkt is true,
	 * the WKT endpoint is used and parsed with mGeometryFactory. optionsMap must not be null,
	 * since its entries are iterated.
	 */
	public Geometry[] getIsochrone(String id, Point start, String mot, String startTime, int timeLimit,
			  					   boolean logData, String userId, Map<String, String> optionsMap) {
		
		if(startTime == null || startTime.length() == 0)
			startTime = getActualTime();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(AIT_Param_User, 		userId 	));
		params.add(new BasicNameValuePair(AIT_Param_From, 		GeoUtil.pointToCoord(start, true, ',') 	));
		params.add(new BasicNameValuePair(AIT_Param_MOT, 		mot 	));
		params.add(new BasicNameValuePair(AIT_Param_StartTime, 	startTime 	));
		params.add(new BasicNameValuePair(AIT_Param_TimeLimit, 	Integer.toString(timeLimit) 	));
					
		// Caller options are added after the fixed parameters, so a key that repeats a fixed name
		// is sent twice.
		for(Map.Entry<String, String> entry: optionsMap.entrySet())
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		
		Isochrone iso = new Isochrone();
		
		if(IsoAsWkt) {
			String isoWKT = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetIsoWkt, params);
			iso.fillDetailsFromWKT(isoWKT, mGeometryFactory);
		} else {
			String isoXML = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetIso, params);
			iso.fillDetailsFromGML(isoXML);
		}
		
		return iso.getElementsAsArray();
	}
	
	/**
	 * Reduces the isochrone parts that are Polygons to one shape and stores its GML under "Iso_" +
	 * sessionId, replacing any earlier value. Mode 0 takes the convex hull, 1 a concave hull, and
	 * 2 keeps all polygons as one MultiPolygon. Any other mode leaves gmlText null when it reaches
	 * the store call.
	 */
	public void storeIsochroneDetails(String sessionId, Geometry[] geo, GeometryFactory geoFactory, int complexIsochrone, boolean log) {
		
		ArrayList<Polygon> polys = new ArrayList<Polygon>();
		for(int i = 0; i < geo.length; i++)
			if(geo[i] instanceof Polygon)
				polys.add((Polygon)geo[i]);
		
		SimpleGMLWriter w = new SimpleGMLWriter();
		String gmlText = null;
		if(complexIsochrone == 0) { // simple convex hull
			GeometryCollection multi = new GeometryCollection(polys.toArray(new Polygon[polys.size()]), geoFactory);
			ConvexHull cv = new ConvexHull(multi);
			Geometry g2 = cv.getConvexHull();
			gmlText = w.writeIsochrone(g2);
		} else if(complexIsochrone == 1) { // concave hull
			GeometryCollection multi = new GeometryCollection(polys.toArray(new Polygon[polys.size()]), geoFactory);
			ConcaveHull cv = new ConcaveHull(multi, 0.002);
			Geometry g2 = cv.getConcaveHull();
			gmlText = w.writeIsochrone(g2);
			
			// Only the concave-hull mode writes the resulting shape to a log file named after the
			// session.
			if(log) {
				Geometry g2s[] = new Geometry[1];
				g2s[0] = g2;
				SimpleGMLWriter gmlw = new SimpleGMLWriter();
				gmlw.writeGeometry(g2s, "log/SimpleIso_"+sessionId+".gml");
			}			
			
		} else if(complexIsochrone == 2) { // multipolygon
			MultiPolygon g2 = new MultiPolygon(
					polys.toArray(new Polygon[polys.size()]), geoFactory);
			gmlText = w.writeIsochrone(g2);
		}
		
		mJedis.set(JedisIsoNames + sessionId,  gmlText);
		
	}
	
	/**
	 * Returns null when no isochrone has been stored for this session, for example after
	 * clearRouteCache.
	 */
	public String getIsochroneDetails(String sessionID) {
		
		if(mJedis.exists(JedisIsoNames + sessionID) == false)
			return null;
		
		return mJedis.get(JedisIsoNames + sessionID);
	}
	
	/**
	 * Builds a local-time stamp of the form yyyy-MM-dd'T'HH:mm:ss, used as the default startTime
	 * by every public request method.
	 */
	private String getActualTime() {
		Calendar cal1 = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		String date = dateFormat.format(cal1.getTime());
	    String time = timeFormat.format(cal1.getTime());
	    return date + "T" + time;
	}
	
	/**
	 * Removes every route hash and every isochrone key for all sessions. del is skipped when no
	 * key matches.
	 */
	public void clearRouteCache() {
		
		// clear route details
		Set<String> keys = mJedis.keys(JedisRoutesNames + "*");
		
		if(keys.size() != 0)
			mJedis.del(keys.toArray(new String[keys.size()]));
		
		// clear isochrone details
		keys = mJedis.keys(JedisIsoNames + "*");
		
		if(keys.size() != 0)
			mJedis.del(keys.toArray(new String[keys.size()]));
	}
	
	/**
	 * Returns the raw route XML stored by getRoutes, getViaRoutes or getDirectRoutes for this
	 * session and route id, or null if that field is absent.
	 */
	public String getRouteDetails(String sessionID, String routeID) {
		
		if(mJedis.hexists(JedisRoutesNames + sessionID, routeID) == false)
			return null;
		
		List<String> uris = mJedis.hmget(JedisRoutesNames + sessionID, routeID);
		return uris.get(0);
	}
	
	/**
	 * Builds a result holding the request data but no routes and without contacting the service;
	 * only the start time is defaulted.
	 */
	public RouteResults getEmptyRoutes(String id, Point start, String mots, String startTime, int timeLimit, String kwds) {

		if(startTime == null || startTime.length() == 0)
			startTime = getActualTime();
		
		return new RouteResults(start, mots, timeLimit, startTime, id, kwds);
		
	}
	
	/**
	 * Routes from start to each of the first resultLimit POIs. With testData, routes are loaded
	 * from a reader and matched to POIs by their own reference, and nothing is requested or
	 * cached. Otherwise all destinations go out in one request and the reply is split per POI.
	 * Parts that fail to parse are skipped, and the rest are added and cached under the session
	 * id.
	 */
	public RouteResults getRoutes(String id, Point start, ArrayList<PointOfInterest> pois, int resultLimit,
								  String mots, String startTime, int timeLimit, boolean testData, boolean logData,
								  String kwds, String userId, Map<String, String> optionsMap) {
		
		if(startTime == null || startTime.length() == 0)
			startTime = getActualTime();
		
		RouteResults routes = new RouteResults(start, mots, timeLimit, startTime, id, kwds);
		
		// distinguish between test data and real AIT reqests
		if(testData) {
			
			SimpleGMLReader reader = new SimpleGMLReader();
			ArrayList<Route> rs = reader.loadAITRoutes();
			for(int s = 0; s < rs.size(); s++) {
				Route r = rs.get(s);
				r.assignPOI(pois);
				routes.addRoute(r);
			}

			return routes;
		}
		
		// collect the POI points used as destinations
		StringBuffer viaPoints = new StringBuffer();
		int count = 0;
		// count ends as the index of the last POI sent, not the number sent: three POIs give count
		// = 2.
		for(int i = 0; i < pois.size() && resultLimit > i ; i++) {
				FeatureOfInterest poi = pois.get(i);
				
				if(i > 0)
					viaPoints.append(";"); // order of POIs is important, separate by ;
				viaPoints.append(poi.toCoord(true));
				
				count = i;
		}

		// issue only one call to AIT using all points and separate the results according to the AIT_RouteSeparator
		ArrayList<NameValuePair> params = createAITServiceParameter(userId, GeoUtil.pointToCoord(start, true, ','), viaPoints.toString(), mots, startTime, optionsMap);
		String tempXML = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetRoutes, params);
		// The pattern is a regex group around the separator, so "A######B" yields the parts A and
		// B.
		String[] routeXMLs = tempXML.split("("+RouterFacade.AIT_RouteSeparator+")");
		
		// Fewer parts than POIs sent triggers one request per POI. With three POIs sent, count is
		// 2, so a reply that splits into two parts triggers it. This fallback covers every POI in
		// the list, not only those within resultLimit.
		if(routeXMLs.length <= count) {
			System.out.println("Fallback: Call each POI individual");
			
			routeXMLs = new String[pois.size()];
			
			for(int i = 0; i < pois.size(); i++) {
				PointOfInterest poi = pois.get(i);
				ArrayList<NameValuePair> params2 = createAITServiceParameter(userId, GeoUtil.pointToCoord(start, true, ','), poi.toCoord(true), mots, startTime, optionsMap);
				routeXMLs[i] = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetRoutes, params2);
			}
			
		}
		
		// Part i is taken to belong to POI i, so the order of the parts must match the order of
		// the via points sent.
		for(int i = 0; i < pois.size() && resultLimit > i ; i++) {
				PointOfInterest poi = pois.get(i);
					
				String routeXML = routeXMLs[i];
				
				RouteNR route = new RouteNR();
				boolean routeOK = route.fillDetails(routeXML, Edge_TO, poi.Name);

				if(!routeOK)
					continue; // skip this one
					
				// A route without an Id gets a random one, which becomes its field name in the
				// Redis hash and part of its log file name.
				if(route.Id == null)
					route.Id = Integer.toString(mRanGen.nextInt(Integer.MAX_VALUE));
				route.setPOI(poi); // assign POI
				
				routes.addRoute(route);
				
				// persist XML with ID as key (in combination with the session ID)
				mJedis.hset(JedisRoutesNames + routes.getId(), route.Id, routeXML);
				
				if(logData) {
					try {
						Util.setContents("log/Route_" + route.Id + ".xml", routeXML);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
		
		return routes;
	}
	
	private ArrayList<NameValuePair> createAITServiceParameter(String userID, String from, String to, String mots,
															   String time, Map<String, String> optionsMap) {
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(AIT_Param_User, 		userID 	));
		params.add(new BasicNameValuePair(AIT_Param_From, 		from 	));
		params.add(new BasicNameValuePair(AIT_Param_To, 		to 	));
		params.add(new BasicNameValuePair(AIT_Param_MOT, 		mots 	));
		params.add(new BasicNameValuePair(AIT_Param_StartTime, 	time 	));
		
		for(Map.Entry<String, String> entry: optionsMap.entrySet())
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));		
		
		return params;
	}
	
	/**
	 * Routes from 'from' to 'to' passing one POI each, for the first resultLimit POIs. All POIs go
	 * out as a semicolon-separated via list in a single request, and part i of the reply is
	 * matched to POI i. Parsed routes are added, optionally logged, and cached under the session
	 * id.
	 */
	public RouteResults getViaRoutes(String id, Point from, Point to, ArrayList<PointOfInterest> pois, int resultLimit,
								  String mots, String startTime, int timeLimit, boolean testData, boolean logData,
								  String kwds, String userId, Map<String, String> optionsMap) {
		
		if(startTime == null || startTime.length() == 0)
			startTime = getActualTime();
		
		RouteResults routes = new RouteResults(from, to, mots, timeLimit, startTime, id, kwds);		
		
		// one request to get all plans from A,B and an arbitary number V_n
		StringBuffer pointsText = new StringBuffer();
		// The loop runs over every POI, but only indexes below resultLimit are appended, so the
		// list never starts with a separator.
		for(int i = 0; i < pois.size(); i++)
			if(resultLimit > i) {
				PointOfInterest poi = pois.get(i);

				if(i > 0)
					pointsText.append(";"); // order of POIs is important, separate by ;
				pointsText.append(poi.toCoord(true));
			}
		
		ArrayList<NameValuePair> params = createAITServiceParameter(userId, GeoUtil.pointToCoord(from, true, ','), GeoUtil.pointToCoord(to, true, ','), mots, startTime, optionsMap);
		params.add(new BasicNameValuePair(AIT_Param_Via, pointsText.toString()));
		String tempXML = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetViaRoutes, params);
		String[] routeXMLs = tempXML.split("("+RouterFacade.AIT_RouteSeparator+")");
		
		// As in getRoutes: with fewer parts than POIs sent, each POI is requested on its own.
		if(routeXMLs.length < Math.min(pois.size(), resultLimit)) {
			System.out.println("Fallback: Call each POI individual");
			
			// Array slots at or beyond resultLimit stay null; the loop below never reads them
			// because it stops at the same limit.
			routeXMLs = new String[pois.size()];
			
			for(int i = 0; i < pois.size() && resultLimit > i; i++) {
				ArrayList<NameValuePair> params2 = createAITServiceParameter(userId, GeoUtil.pointToCoord(from, true, ','), GeoUtil.pointToCoord(to, true, ','), mots, startTime, optionsMap);
				params2.add(new BasicNameValuePair(AIT_Param_Via, pois.get(i).toCoord(true)));
				routeXMLs[i] = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetViaRoutes, params2);
			}
		}
		
		for(int i = 0; i < pois.size() && resultLimit > i ; i++) {
				PointOfInterest poi = pois.get(i);
					
				String routeXML = routeXMLs[i];
				
				RouteVia route = new RouteVia();
				if(!route.fillDetails(routeXML, Edge_VIA, poi.Name))
					continue;
				
				if(route.Id == null)
					route.Id = Integer.toString(mRanGen.nextInt(Integer.MAX_VALUE));
				route.setPOI(poi); // assign POI
				
				routes.addRoute(route);
				
				if(logData) {
					try {
						Util.setContents("log/ViaRoute_" + route.Id + ".xml", routeXML);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// persist XML with ID as key (in combination with the session ID)
				mJedis.hset(JedisRoutesNames + routes.getId(), route.Id, routeXML);
		}
		
		return routes;
	}	
	
	/**
	 * Requests one route from 'from' to 'to' with no POIs and stores it as the session's only
	 * route, with empty keywords. The result of fillDetails is not checked, so the route is added
	 * and cached whatever the parse outcome.
	 */
	public RouteResults getDirectRoutes(String id, Point from, Point to, String mots, String startTime, int timeLimit,
			  boolean testData, boolean logData, String userId, Map<String, String> optionsMap) {

		if(startTime == null || startTime.length() == 0)
			startTime = getActualTime();
		
		RouteResults routes = new RouteResults(from, to, mots, timeLimit, startTime, id, "");
		
		ArrayList<NameValuePair> params = createAITServiceParameter(userId, GeoUtil.pointToCoord(from, true, ','), GeoUtil.pointToCoord(to, true, ','), mots, startTime, optionsMap);
		String routeXML = Util.httpGetRequest(mAIT_Server, AIT_Port, AIT_Server_Path_GetRoutes, params);		
					
		RouteVia route = new RouteVia();
		// No POI name is passed, since a direct route has no POI.
		route.fillDetails(routeXML, Edge_VIA, null);

		if(route.Id == null)
			route.Id = Integer.toString(mRanGen.nextInt(Integer.MAX_VALUE));
		if(logData) {
			try {
				Util.setContents("log/ViaRoute_" + route.Id + ".xml", routeXML);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		routes.addRoute(route);
		
		// persist XML with ID as key (in combination with the session ID)
		mJedis.hset(JedisRoutesNames + routes.getId(), route.Id, routeXML);	
		
		return routes;
	}
}

/*
 * Shared base for the searches: the constructor reads database and distance settings from the
 * properties file, loads schema info and builds the query rewriter and router facade. Subclasses
 * connect through connectDB, which sets the Postgres search_path, run SQL via getResults, and
 * finish with closeDB, which drops the session's views before closing.
 * getResultsWithSpatialPredicats fetches a second set of features and keeps the initial POIs that
 * satisfy up to two spatial predicates, which the evalSpatialRelation methods evaluate in memory.
 * The timing printers measure from the value given to setStartCal, so that call belongs before
 * evaluation.
 */
package edu.pelvolix.kbs.search;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.operation.buffer.BufferOp;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.db.IStoreConnection;
import edu.pelvolix.kbs.db.QueryResultGIS;
import edu.pelvolix.kbs.db.StoreConnectionPostgreSQL;
import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.keywords.SpatialPredicatesMyITS;
import edu.pelvolix.kbs.routing.AreaOfInterest;
import edu.pelvolix.kbs.routing.PointOfInterest;
import edu.pelvolix.kbs.routing.Route;
import edu.pelvolix.kbs.routing.RouteResults;
import edu.pelvolix.kbs.routing.RouterFacade;
import edu.pelvolix.kbs.util.SchemaInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.spatial.DistanceUtils;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class SemSearch implements ISemSearch
{
	/**
	 * Floating precision model
	 */ 
	protected static PrecisionModel Precision_Model = new PrecisionModel(PrecisionModel.FLOATING);
	
	/**
	 * Geometry Factory
	 */
	protected static GeometryFactory Geometry_Factory = new GeometryFactory(Precision_Model);
	
	protected static String QueryfileName = "input_con_query.rq";

	protected static String DefaultGeometry = "4326";
	
	public static String DefaultNamespacePrefixTBox = "geot";
	public static String DefaultNamespacePrefixABox = "geoa";
	
	public static String Router_Modality_Car = "CAR";
	public static String Router_Modality_Bike = "BIKE";
	public static String Router_Modality_Public = "PUBLIC";
	public static String Router_Modality_Foot = "FOOT";
	
	//Meter per sec for different modalities
	public static double Router_MeterPreSeconds_Foot = 1.4;
	public static double Router_MeterPreSeconds_Car = 12.78;
	public static double Router_MeterPreSeconds_Bike = 5.56;
	public static double Router_MeterPreSeconds_Public = 8.33;
		
	/**
	 * evalSpatialRelationInside widens each area by Buffer_Distance_Iso_Small, using this many
	 * segments per quarter circle.
	 */
	public static int Buffer_Quadrant_Segments = 3;
	public static double Buffer_Distance_Iso = 0.001;
	public static double Buffer_Distance_Iso_Small = 0.0001;
	public static double Buffer_Distance_Box= 0.001;
	
	/**
	 * Option map filled by parse: the key is the argument without its leading dashes, and the
	 * value is the following argument, or true for --o and --k.
	 */
	protected Map<String, Object> mCmd; 
	/**
	 * Every raw argument in order, flags and values alike.
	 */
	protected ArrayList<String> mCmdList;
	/**
	 * View names that cleanViews drops in addition to the union views.
	 */
	protected ArrayList<String> mTemporaryViews;
	
	protected IStoreConnection mConnection;
	
	protected long startTime;
	protected long lastTimePoint;
	/**
	 * These control which union views cleanViews drops: B only when mMultipleViews is set, and C
	 * only when both are set.
	 */
	protected boolean mMultipleViews = false;
	protected boolean mMultipleViews2 = false;
	protected boolean mEvents;
	
	protected String mHost;
	protected String mDB;
	protected String mUser;
	protected String mPw;
	/**
	 * readProperties overwrites these defaults, possibly with null, and setUpDB skips a null or
	 * empty schema.
	 */
	protected String mPosgresGeoSchemaID = "gis";
	protected String mPosgresOntoSchemaID = "owl";
	
	protected boolean mLog = false;
	/**
	 * When false, the printTime methods print nothing.
	 */
	protected boolean mOuputResults = true;
	protected boolean mKeepViews = false;
	protected static boolean OptimizeSpatialQuery = true;
	
	protected String mStrategy;
	
	protected double mDist;
	/**
	 * Maximum distance for the next and along predicates; it is set from geodistance_next and can
	 * be overridden by --r2.
	 */
	protected double mDistBetween;

	protected int mResultSizePublic;
	protected int mComplexIsochrone = 0;
	
	protected String mQuery;
	/**
	 * Points given as "x1,y1;x2,y2" and split on ';'.
	 */
	protected String mPoints;
	protected String mMots;
	protected int mTimeLimit;
	protected String mStartTime;
	protected String mUserId = null;
	
	protected QueryRewritter mRewritter;
	protected RouterFacade mRouterAccess;
	
	protected SchemaInfo mSchema;
	protected Map<String, String> mOptionsMap;
	
	public SemSearch()
	{
		this.mCmd = new HashMap<String, Object>();
		this.mCmdList = new ArrayList<String>();
		
		// Settings must be read before the rewriter is built below, since it receives mHost, mDB,
		// mUser and mPw.
		readProperties();
		
		this.mSchema = new SchemaInfo();
		this.mSchema.load();
		
		this.mTemporaryViews = new ArrayList<String>();
		mMultipleViews = false;
		
		this.mRewritter = new QueryRewritter(DefaultGeometry, mHost, mDB, mUser, mPw);

		this.mRouterAccess = new RouterFacade();
		// Stays zero until setStartCal, so a printTime before that prints the raw nanoTime divided
		// by a million rather than an elapsed time.
		this.lastTimePoint = 0;
	}
	
	public String evalQuery(boolean keywords) throws Exception
	{
		throw new NotImplementedException();
	}
	
	/**
	 * Expects a System.nanoTime reading, because the printTime methods subtract these fields from
	 * nanoTime; it resets both the total reference and the lap reference.
	 */
	public void setStartCal(long startCal)
	{
		this.startTime = startCal;
		this.lastTimePoint = startCal;
	}
	
	/**
	 * Distance reachable in mTimeLimit at the fixed speed for mMots; for example, CAR with a limit
	 * of 600 gives 600 * 12.78 = 7668. An unknown modality yields 0, and a null mMots throws.
	 */
	public double calculateDistanceForMotsLimit()
	{
		if ( mMots.equals(Router_Modality_Car))
			return mTimeLimit * Router_MeterPreSeconds_Car;
		else if ( mMots.equals(Router_Modality_Bike))
			return mTimeLimit * Router_MeterPreSeconds_Bike;
		else if (  mMots.equals(Router_Modality_Foot))
			return mTimeLimit * Router_MeterPreSeconds_Foot;
		else if (  mMots.equals(Router_Modality_Public))
			return mTimeLimit * Router_MeterPreSeconds_Public;
		
		return 0d;
	}
	
	/**
	 * Prints one line per route with the id, the POI name and coordinates, Distance, and Time
	 * divided by 60000 (a Time of 90000 prints as 1.5); in silent mode only the count is printed.
	 */
	public void printOut(RouteResults routes, boolean silent)
	{
		StringBuffer s1;
		Route route;
		
		System.out.println("Result (Id, Name, Time (min), Distance (m)):");

		if ( !silent )
		{
			for (int i = 0; i<routes.size(); i++)
			{
				route = routes.get(i);
				s1 = new StringBuffer();
				s1.append(route.Id);
				
				s1.append("; ");
				s1.append(route.getPOI().Name);
				
				s1.append(" (" + route.getPOI().toCoord(true) + ")");
				
				s1.append("; ");
				s1.append(route.Distance);
				
				s1.append("; ");
				s1.append(route.Time/60000d);
				
				System.out.println(s1.toString());
			}
		}
		else
		{
			System.out.println("Size: " + routes.size());
		}
	}
	
	protected void readProperties()
	{
		final Properties properties = new Properties();
	    // The file name comes from SemSearchCli. Only an IOException is wrapped, so a missing
	    // numeric key surfaces as a NumberFormatException from parseInt.
	    try (FileInputStream in = new FileInputStream(SemSearchCli.PropertiesFileName)) {
	        properties.load(in);
	        this.mHost = properties.getProperty("dbhost");
	        this.mDB = properties.getProperty("database");
	        this.mUser = properties.getProperty("dbuser");
	        this.mPw = properties.getProperty("dbpassword");
	        this.mPosgresGeoSchemaID = properties.getProperty("dbschema_gis");
	        this.mPosgresOntoSchemaID = properties.getProperty("dbschema_ont");
	        // Parsed as an integer although the field is a double, so the file needs a whole
	        // number here.
	        this.mDistBetween = Integer.parseInt(properties.getProperty("geodistance_next"));
	        this.mResultSizePublic = Integer.parseInt(properties.getProperty("result_size_public"));
	        this.mComplexIsochrone = Integer.parseInt(properties.getProperty("return_complex_isochrone"));
	        
	    } catch (IOException e) {
	        throw new RuntimeException("Property file in execution path is missing.", e);
	    }
	}
	
	/**
	 * Every argument starting with -- becomes a key whose value is the next argument, even if that
	 * is another flag, so "--s --o" sets s to "--o". Value arguments are not skipped and are also
	 * added to mCmdList. For ["--s", "fast", "--o"], the map holds s=fast and o=true.
	 */
	public void parse(String[] args)
	{
		for(int i = 0; i < args.length; i++)
		{
			Object value;
			this.mCmdList.add(args[i]);
			
			if (args[i].startsWith("--"))
			{
				String key = args[i].substring(2);
				value = null;
				
				// --o and --k are switches that take no value.
				if ( key.equals("o"))
					value = true;
				else if (key.equals("k"))
					value = true;
				else
					value = i + 1 < args.length ? args[i + 1] : null;
				
				this.mCmd.put(key, value);
			}
		}
		
		// without -r2 the distance stays as configured (geodistance_next)
		if (this.mCmd.get("r2") != null)
			mDistBetween = Double.valueOf((String)this.mCmd.get("r2"));
		// Null when --s was not given.
		mStrategy = (String)this.mCmd.get("s");
	}
	
	/**
	 * Drops every view, in any schema, whose name matches v_ followed by digits and an underscore,
	 * using CASCADE so dependent objects go too. It opens its own connection, replacing
	 * mConnection, and closes it in finally.
	 */
	public void cleanAllViews()
	{
		// The query builds one DROP statement per matching view and returns it in column a.
		final String sql = "select 'drop view if exists ' || schemaname || '.' || viewname || ' cascade;' as a from pg_views where viewname ~ '^v_[0-9]+_';";
		
		ResultSet rset;
		Statement stmt;
		String sqlDel;
		
		connectDB();
		
		try
		{
			stmt = this.mConnection.createStatement();
			rset = stmt.executeQuery(sql);

			while (rset.next())
			{
				sqlDel = rset.getString("a");
				this.mConnection.executeStatement(sqlDel);
			}
			stmt.close();
		}
		catch(final RuntimeException e)
		{
			throw e;
		}
		catch(final SQLException e)
		{
			throw new RuntimeException(e.toString());
		}
		finally
		{
			closeDB(null);
		}
	}

	/**
	 * For example, "1,2;3,4" gives "1,2" and "3,4".
	 */
	protected String[] getInputPoints()
	{
		return this.mPoints.split(";");
	}
	
	/**
	 * Prints the milliseconds since the previous printTime or setStartCal, then moves that lap
	 * mark to now.
	 */
	protected void printTime(String text)
	{
		if ( mOuputResults == false )
		{
			return;
		}
		
		long actTime = System.nanoTime();
		long milliseconds = (actTime - this.lastTimePoint) / 1000000;
		this.lastTimePoint = actTime;
		
		System.out.println(milliseconds + " ms: " + text);
	}
	
	/**
	 * Prints the milliseconds since setStartCal; unlike printTime, it leaves the lap mark alone.
	 */
	protected void printTimeTotal(String text)
	{
		if ( mOuputResults == false )
		{
			return;
		}
		
		long actTime = System.nanoTime();
		long milliseconds = (actTime - this.startTime) / 1000000;
		
		System.out.println(milliseconds + " ms: " + text);
	}
	
	/**
	 * Gives the same total as printTimeTotal, printed with the text first in a semicolon-separated
	 * form.
	 */
	protected void printTimeTotalExt(String text)
	{
		if ( mOuputResults == false )
		{
			return;
		}
		
		long actTime = System.nanoTime();
		long milliseconds = (actTime - this.startTime) / 1000000;
		
		System.out.println(text + "ms ;" + milliseconds);
	}
	
	protected void connectDB()
	{
		connectDB(true);
	}
	
	/**
	 * Replaces mConnection with a new read-committed connection; when externalSchemas is false,
	 * the search_path is left at the server default.
	 */
	protected void connectDB(boolean externalSchemas)
	{
		this.mConnection = new StoreConnectionPostgreSQL(mHost, mDB, mUser, mPw);
		this.mConnection.connect(Connection.TRANSACTION_READ_COMMITTED);
		setUpDB(externalSchemas);
	}
	
	/**
	 * The session's views are dropped first, and only for a non-empty id, so cleanViews runs while
	 * the connection is still open; null skips the cleanup.
	 */
	protected void closeDB(String sessionID)
	{
		if ( sessionID != null && sessionID.length() > 0 )
			cleanViews(sessionID);
		
		this.mConnection.close();
		
	}
	
	/**
	 * With schemas gis and owl this runs SET search_path TO "$user",gis,owl; a null or empty id is
	 * left out, leaving just "$user" if both are missing.
	 */
	protected void setUpDB(boolean externalSchemas)
	{
		if ( !externalSchemas) 
			return;
		
		String schema = "";
		
		if (mPosgresGeoSchemaID != null && mPosgresGeoSchemaID.length() > 0)
			schema = "," + mPosgresGeoSchemaID;
		
		if (mPosgresOntoSchemaID != null && mPosgresOntoSchemaID.length() > 0)
			schema += "," + mPosgresOntoSchemaID;
		
		this.mConnection.executeStatement("SET search_path TO \"$user\"" + schema + ";");
	}
	
	/**
	 * Every view is dropped in schema owl, named by a QueryRewritter prefix plus the session id.
	 * Failures are printed rather than thrown, so closeDB still closes the connection afterwards.
	 * mKeepViews skips the whole cleanup.
	 */
	protected void cleanViews(String sessionId)
	{
		if ( this.mKeepViews )
			return;
		
		try
		{
			this.mConnection.executeStatement("DROP VIEW IF EXISTS owl." + QueryRewritter.OwlgresUnionsNameA + sessionId);
			
			if ( this.mMultipleViews )
			{
				this.mConnection.executeStatement("DROP VIEW IF EXISTS owl." + QueryRewritter.OwlgresUnionsNameB + sessionId);
				
				if ( this.mMultipleViews2 )
				{
					this.mConnection.executeStatement("DROP VIEW IF EXISTS owl." + QueryRewritter.OwlgresUnionsNameC + sessionId);
				}
			}
			
			String tempView;
			
			for (int i = 0; i<this.mTemporaryViews.size(); i++)
			{
				tempView = this.mTemporaryViews.get(i);
				this.mConnection.executeStatement("DROP VIEW IF EXISTS owl." + tempView);
			}
		}
		catch(Exception ex)
		{
			System.out.println("Error: " + ex.toString());
		}
	}
	
	/**
	 * Fetches features with mainSQL and filters initalPOIs by spatialRelation. When
	 * spatialRelation2 is set, it fetches with mainSQL2 and filters the survivors again, so the
	 * result satisfies both predicates. Next and Along load POIs, while Inside and Disjoint load
	 * areas. A first relation with no handled branch returns null. mConnection must already be
	 * open.
	 */
	protected ArrayList<PointOfInterest> getResultsWithSpatialPredicats(String spatialRelation, String spatialRelation2, String mainSQL, String mainSQL2, int actualGeoID, 
			ArrayList<PointOfInterest> initalPOIs,  boolean doubleCheckContainment, Geometry[] isochBufferFull)
	{	
		ArrayList<PointOfInterest> pois2, pois3;
		ArrayList<PointOfInterest> filteredPOIs = null;
		ArrayList<AreaOfInterest> areas, areas2;
		QueryResultGIS queryResult, queryResult2;
				
		//Filter first spatial Predicate
		if(spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryNext) || spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryAlong))
		{
			queryResult = this.getResults(mainSQL, actualGeoID, true);							//Get Results from DB
			pois2 = queryResult.selectPOIs(doubleCheckContainment, isochBufferFull);
			filteredPOIs = evalSpatialRelationNext(initalPOIs, pois2);
		}
		else if (spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryInside))
		{
			queryResult = this.getResults(mainSQL, actualGeoID, false);							//Get Results from DB
			areas = queryResult.selectAreaOfInts(false, isochBufferFull);
			filteredPOIs = evalSpatialRelationInside(initalPOIs, areas);
		}
		else if (spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryDisjoint))
		{
			queryResult = this.getResults(mainSQL, actualGeoID, false);							//Get Results from DB
			areas = queryResult.selectAreaOfInts(false, isochBufferFull);
			filteredPOIs = evalSpatialRelationDisjoint(initalPOIs, areas);
		}
		else if (spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryIntersect))
		{
			//not yet implemented
		}
		else if (spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryEquals))
		{
			//not yet implemented
		}
		else if (spatialRelation.equals(SpatialPredicatesMyITS.KeywordQueryNotEquals))
		{
			//not yet implemented
		}
		
		//Filter second spatial Predicate
		if ( spatialRelation2 != null )
		{
			if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryNext) || spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryAlong))
			{
				queryResult2 = this.getResults(mainSQL2, actualGeoID, true);							//Get Results from DB
				pois3 = queryResult2.selectPOIs(doubleCheckContainment, isochBufferFull);

				filteredPOIs = evalSpatialRelationNext(filteredPOIs, pois3);
			}
			else if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryInside))
			{
				queryResult2 = this.getResults(mainSQL2, actualGeoID, false);							//Get Results from DB
				areas2 = queryResult2.selectAreaOfInts(false, isochBufferFull);
				filteredPOIs = evalSpatialRelationInside(filteredPOIs, areas2);
			}
			else if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryDisjoint))
			{
				queryResult2 = this.getResults(mainSQL2, actualGeoID, false);							//Get Results from DB
				areas2 = queryResult2.selectAreaOfInts(false, isochBufferFull);
				filteredPOIs = evalSpatialRelationDisjoint(filteredPOIs, areas2);
			}
			else if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryIntersect))
			{
				//not yet implemented
			}
			else if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryEquals))
			{
				//not yet implemented
			}
			else if (spatialRelation2.equals(SpatialPredicatesMyITS.KeywordQueryNotEquals))
			{
				//not yet implemented
			}
		}
			
		return filteredPOIs;		
	}
	
	/**
	 * Keeps each POI of pois1 that has at least one pois2 POI within mDistBetween, using haversine
	 * distance with Y as latitude and X as longitude in degrees. The inner loop stops at the first
	 * match, so each POI is added once and gains only that partner's name. Names change on the
	 * shared objects, so the input list sees them too. Example: with mDistBetween 500, a pair 320
	 * apart is kept as "A / B".
	 */
	protected ArrayList<PointOfInterest> evalSpatialRelationNext(ArrayList<PointOfInterest> pois1, ArrayList<PointOfInterest> pois2)
	{
		ArrayList<PointOfInterest> results = new ArrayList<PointOfInterest>();
		PointOfInterest poi1, poi2;
		double dist; 
		
		for(int i = 0; i<pois1.size(); i++)
		{
			poi1 = pois1.get(i);

			//POIs that are near to another POI
			for(int j = 0; j<pois2.size(); j++)
			{
				poi2 = pois2.get(j);
			
				//Compute Distance
				dist = DistanceUtils.haversine(Math.toRadians(poi1.getPointY()), Math.toRadians(poi1.getPointX()), Math.toRadians(poi2.getPointY()), Math.toRadians(poi2.getPointX()), GeoUtil.EARTH_RADIUS * 1000);
				
				if ( dist <= this.mDistBetween )
				{
					poi1.Name = combineNames( poi1.Name, poi2.Name);
					results.add(poi1);
					break;
				}
			}
		}
	
		return results;
	}
	
	/**
	 * Keeps POIs that lie in no area; areas with a null geometry are ignored, and an empty areas
	 * list keeps every POI. The names of containing areas are still appended to the POIs that are
	 * dropped, which changes the shared objects.
	 */
	protected ArrayList<PointOfInterest> evalSpatialRelationDisjoint(ArrayList<PointOfInterest> pois, ArrayList<AreaOfInterest> areas)
	{
		ArrayList<PointOfInterest> results = new ArrayList<PointOfInterest>();
		AreaOfInterest aoi;
		PointOfInterest poi;
		
		for( int i = 0; i<pois.size(); i++)
		{
			poi = pois.get(i);
			boolean isContained = false;
			
			//POIs that are contained in another Polygon AOI
			for(int j = 0; j<areas.size(); j++)
			{
				aoi = areas.get(j);
				
				if ( aoi.Area != null && aoi.Area.contains(poi.getPoint()) )
				{
					poi.Name = combineNames( poi.Name, aoi.Name);
					isContained = true;
				}
			}
			
			if ( !isContained )
				results.add(poi);
		}

		return results;
	}

	/**
	 * Keeps POIs inside at least one area, widening each area first by Buffer_Distance_Iso_Small
	 * with square caps so that points on the edge count. Output order follows the first matching
	 * area, and a POI takes only that area's name because the contains check blocks later matches.
	 */
	protected ArrayList<PointOfInterest> evalSpatialRelationInside(ArrayList<PointOfInterest> pois, ArrayList<AreaOfInterest> areas)
	{
		ArrayList<PointOfInterest> results = new ArrayList<PointOfInterest>();
		AreaOfInterest aoi;
		PointOfInterest poi;
		Geometry area2;
		
		for(int j = 0; j<areas.size(); j++)
		{
			aoi = areas.get(j);
			
			if ( aoi.Area != null)
			{
				area2 = aoi.Area.buffer(Buffer_Distance_Iso_Small, Buffer_Quadrant_Segments, BufferOp.CAP_SQUARE);
				
				for(int i = 0; i<pois.size(); i++)
				{
					poi = pois.get(i);
					
					// contains relies on PointOfInterest equality to skip POIs that were already
					// added.
					if ( !results.contains(poi) && area2.contains(poi.getPoint()) )
					{
						poi.Name = combineNames( poi.Name, aoi.Name);
						results.add(poi);
					}
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Joins two distinct names with " / ". Names that are equal ignoring case keep name1, so
	 * ("Park", "park") gives "Park". A single non-null name is returned as is, and two nulls give
	 * null.
	 */
	protected String combineNames(String name1, String name2)
	{
		if ( name1 != null && name2 != null && !name1.equalsIgnoreCase(name2))
			return name1 + " / " + name2;
		else if ( name1 != null && name2 == null)
			return name1;
		else if ( name2 != null && name1 == null)
			return name2;

		return name1;
	}
	
	/**
	 * Runs mainSQL on the open mConnection and loads every column of the result into a
	 * QueryResultGIS tagged with geoID. With mLog set, the SQL is printed first. An SQLException
	 * becomes a RuntimeException carrying only its text, not the exception itself as the cause.
	 */
	protected QueryResultGIS getResults(String mainSQL, int geoID, boolean isPOI)
	{
		ResultSet rset;
		ResultSetMetaData rsmd;
		Statement stmt;
		QueryResultGIS queryResult;
		
		queryResult = null;
			
		if ( mLog )
			System.out.println("SQL: " + mainSQL);
		
		try
		{
			//Get Results from DB
			stmt = this.mConnection.createStatement();
			rset = stmt.executeQuery(mainSQL);
			rsmd = rset.getMetaData();

			//Fill Object
			queryResult = new QueryResultGIS("", geoID);
			queryResult.fill(rset, rsmd.getColumnCount(), isPOI); 
			stmt.close();
		}
		catch(final RuntimeException e)
		{
			throw e;
		}
		catch(final SQLException e)
		{
			throw new RuntimeException(e.toString());
		}

		return queryResult;
	}
}

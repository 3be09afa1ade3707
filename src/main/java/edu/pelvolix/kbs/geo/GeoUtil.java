/*
 * Static helpers that build and convert JTS geometries: WKT parsed into one expected geometry
 * type, comma-and-space coordinate text turned into a line, points made from strings, and bounding
 * boxes written as hexadecimal WKB. Most geometries come from one shared floating-precision
 * factory, but both box builders make their multipoints with a new default factory. Box building
 * can also log its result as GML through the shared SimpleGMLWriter. The box around a single point
 * uses calcDistance to step a given distance along a bearing on a sphere of EARTH_RADIUS.
 */
package edu.pelvolix.kbs.geo;

import com.vividsolutions.jts.algorithm.ConvexHull;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.buffer.BufferOp;

import org.apache.lucene.spatial.DistanceUtils;
import org.javatuples.Pair;

public class GeoUtil {
	/**
	 * Distances passed to calcDistance are in the same unit as this radius.
	 */
	public static double EARTH_RADIUS = 6372.0;
	public static String GML_Namespace = "http://www.opengis.net/gml/3.2";
	protected static PrecisionModel precisionModel = new PrecisionModel(PrecisionModel.FLOATING);
	protected static GeometryFactory geometryFactory = new GeometryFactory(precisionModel);
	protected static SimpleGMLWriter simpleGMLWriter = new SimpleGMLWriter();
	
	protected static int BUFFER_Quadrant_Segments = 3;
	protected static double BUFFER_Distance_Iso = 0.00029;
	
	/**
	 * Wraps the geometries in one collection and writes it as WKB, returned as a hexadecimal
	 * string. With simply set, only the convex hull of all of them is written, so several polygons
	 * become one enclosing shape. Z values are left out because the writer dimension is 2.
	 */
	public static String writeToWKB(Geometry[] isochBuffer, boolean simply){
		GeometryCollection col = new GeometryCollection( isochBuffer, geometryFactory );
		WKBWriter writer = new WKBWriter(2);
		byte[] retBytes = new byte[0];
		if(simply){
			ConvexHull cv = new ConvexHull(col);
			retBytes = writer.write(cv.getConvexHull());
		}else{
			retBytes = writer.write(col);
		}
		return WKBWriter.toHex(retBytes);
	}
	

	/**
	 * Returns null both when the text does not parse and when it parses to a type other than
	 * Point, so a caller cannot tell the two cases apart.
	 */
	public static Point wktToPoint(String wellKnownText){
		WKTReader reader = new WKTReader( geometryFactory );
		Point result = null;
		
		try {
			Geometry geo = reader.read(wellKnownText);
			if(geo instanceof Point)
				result = (Point) geo;
		} catch (ParseException e) {
			
		}
		return result;
	}
	
	/**
	 * Follows the same rule as wktToPoint: null on a parse error or on a result that is not a
	 * LineString.
	 */
	public static LineString wktToLineString(String wellKnownText){
		WKTReader reader = new WKTReader( geometryFactory );
		LineString result = null;
		
		try {
			Geometry geo = reader.read(wellKnownText);
			if(geo instanceof LineString)
				result = (LineString) geo;
		} catch (ParseException e) {
			
		}
		return result;
	}
	
	/**
	 * Returns null on a parse error or when the geometry is not a Polygon; a MultiPolygon also
	 * gives null.
	 */
	public static Polygon wktToPoly(String wellKnownText){
		WKTReader reader = new WKTReader( geometryFactory );
		
		 Polygon pol = null;
		
		try {
			Geometry geo = reader.read(wellKnownText);
			if(geo instanceof Polygon)
				pol = (Polygon) geo;
			
		} catch (ParseException e) {
			
		}
		
		return pol;
	}
	
	
	/**
	 * Expects pairs separated by single spaces, with x and y separated by a comma: "1.5,2 3,4"
	 * gives a line from (1.5,2) to (3,4). A leading or doubled space yields an empty token, and
	 * Double.valueOf then throws NumberFormatException; a pair without a comma throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static LineString coordinatesToLineString(String coordinates){
		String xml2[] = coordinates.split("[ ]");
		Coordinate[] coords = new Coordinate[xml2.length];
		
		for(int j=0;j< coords.length; j++){
			String ps[] = xml2[j].split("[,]");
			coords[j] = new Coordinate(Double.valueOf(ps[0]), Double.valueOf(ps[1]));
		}
		
		return geometryFactory.createLineString(coords);

	}
	
	/**
	 * A point at x 16.3, y 48.2 with ',' gives "16.3,48.2", or "48.2,16.3" with switchXY set.
	 */
	public static String pointToCoord(Point p, boolean switchXY, char delimiter){
		StringBuffer coorString = new StringBuffer();
		
		if(!switchXY){
			coorString.append(p.getX());
			coorString.append(delimiter);
			coorString.append(p.getY());
		}else{
			//Y first, then X
			coorString.append(p.getY());
			coorString.append(delimiter);
			coorString.append(p.getX());
		}
		
		return coorString.toString();
	}
	
	/**
	 * Both strings are parsed with Double.valueOf, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public static Point createPoint(String x, String y, int geoID, boolean switchXY) {
		double dx = Double.valueOf(x);
		double dy = Double.valueOf(y);
		Coordinate co = null;
		if(switchXY){
			//swap the given x and y values
			co = new Coordinate(dy, dx);
		}else
				co = new Coordinate(dx,dy);

		return geometryFactory.createPoint(co);
	}

	
	/**
	 * Takes the envelope of the two points, records its centroid, and grows the envelope by
	 * buffer_Distance_Box on every side. If the points share an x or y value, the envelope is a
	 * line or a single point, and the square cap keeps the grown shape rectangular rather than
	 * rounded. The pair returned is (grown box, centroid of the unbuffered envelope).
	 */
	public static Pair<Geometry,Point> createBox2DForIso(Point point_a, Point point_b, double buffer_Distance_Box, int geoID, boolean log){
		Point[] points = {point_a, point_b};
		Geometry g1 = new GeometryFactory().createMultiPoint(points);
		Geometry g2 = g1.getEnvelope();
		Point centroid = g2.getCentroid();

		Geometry g3 =  g2.buffer(buffer_Distance_Box, BUFFER_Quadrant_Segments, BufferOp.CAP_SQUARE );
		
		if(log){
			Geometry[] geometry = { g3 };
			// Logging writes to a fixed path relative to the working directory.
			simpleGMLWriter.writeGeometry(geometry, "log/bbox2d_ViA.gml");
		}

		
		return new Pair<Geometry, Point>(g3, centroid);
	}
	
	/**
	 * Builds a box around one point: calcDistance steps the distance along bearing pi/4, the
	 * negated distance steps the same amount the opposite way, and the envelope of the two end
	 * points is the box. The point's x is passed as calcDistance's first argument and y as its
	 * second, and the box is returned as 2D WKB in hexadecimal.
	 */
	public static String createBox2DForIso(Point point_a, int geoID, double distance, boolean log){
		double y = point_a.getY();
		double x = point_a.getX();
		
		Point pMin = calcDistance(x, y,  distance, (Math.PI / 4.0), geoID);
		Point pMax = calcDistance(x, y,  -1.0*distance, (Math.PI / 4.0), geoID);
		
		Point[] points = {pMin, pMax};
		Geometry g1 = new GeometryFactory().createMultiPoint(points);
		Geometry g2 = g1.getEnvelope();

		
		if(log){
			Geometry[] geometry = { g2 };
			simpleGMLWriter.writeGeometry(geometry, "log/box2d_NR.gml");
		}

		WKBWriter writer = new WKBWriter(2);
		byte[] retBytes = writer.write(g2);
		return WKBWriter.toHex(retBytes);
	}
	
	/**
	 * Converts the start to radians, lets Lucene's DistanceUtils.pointOnBearing compute the
	 * destination on a sphere of EARTH_RADIUS, and converts the result back to degrees. result[0]
	 * becomes the point's x and result[1] its y, matching the order of the first two arguments. A
	 * negative distance moves the opposite way along the bearing.
	 */
	public static Point calcDistance(double lat, double lon, double distance, double bearing, int geoID) {
		
		double lat1 = Math.toRadians(lat);
		double lon1 = Math.toRadians(lon);
		
		double[] result = new double[2];
		result = DistanceUtils.pointOnBearing(lat1, lon1, distance, bearing, result, EARTH_RADIUS);
		
		Coordinate c = new Coordinate(Math.toDegrees(result[0]), Math.toDegrees(result[1]));
		CoordinateSequence coors = geometryFactory.getCoordinateSequenceFactory().create(new Coordinate[] { c});
		return new Point(coors, geometryFactory);
	}

} //END OF CLASS

package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import edu.pelvolix.kbs.geo.GeoUtil;

import java.io.IOException;
import java.util.ArrayList;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Isochrone.
 */
public class Isochrone {

	/** The mode. */
	public String Mode;
	
	/** The start time. */
	public String StartTime;

	/** The time limit. */
	public int TimeLimit;

	/** The elements. */
	protected ArrayList<Geometry> mElements = new ArrayList<Geometry>();
	
	 /**
	 * Instantiates a new isochrone.
	 */
	public Isochrone() {
	}

	/** The Constant AIT_Namespace. */
	protected static String AIT_Namespace = "http://www.ait.ac.at/ariadne/gml/1.0";
	
	/** The Constant GML_LineString. */
	protected static String GML_LineString = "LineString";
	
	/** The Constant GML_CurveProp. */
	protected static String GML_CurveProp = "curveProperty";
	
	/** The Constant AIT_Edge. */
	protected static String AIT_Edge = "Edge";
	
	/** The Constant GML_Feature. */
	protected static String GML_Feature = "featureMember";
	
	/** The Constant GML_Coordinates. */
	protected static String GML_Coordinates = "coordinates";
	
	/** The Constant WKT_LineString. */
	protected static String WKT_LineString = "LINESTRING";

	/**
	 * Instantiates a new isochrone.
	 *
	 * @param mode the mode
	 * @param startTime the start time
	 * @param timeLimit the time limit
	 */
	public Isochrone(String mode, String startTime, int timeLimit) {
		this();
		Mode = mode;
		StartTime = startTime;
		TimeLimit = timeLimit;
	}

	/**
	 * Gets the elements.
	 *
	 * @return the elements
	 */
	public ArrayList<Geometry> getElements() {
		return mElements;
	}

	/**
	 * Gets the elements as array.
	 *
	 * @return the elements as array
	 */
	public Geometry[] getElementsAsArray() {
		// The array is new, but it holds the same Geometry objects as the list.
		return mElements.toArray(new Geometry[mElements.size()]);

	}

	/**
	 * Fill details from wkt.
	 *
	 * @param wktText the wkt text
	 * @param geometryFactory the geometry factory
	 */
	public void fillDetailsFromWKT(String wktText, GeometryFactory geometryFactory) {
		 WKTReader reader = new WKTReader(geometryFactory);
		 // The split is case-sensitive, and each piece has the keyword put back before parsing.
		 // For example, "X LINESTRING (0 0, 1 1) LINESTRING (2 2, 3 3)" gives three pieces, and
		 // the last two are read as two lines.
		 String[] splitS = wktText.split(WKT_LineString);
		 // the part before the first LINESTRING is skipped
		 for(int i = 1; i < splitS.length; i++)
		 {
 			 Geometry line = null;
			try {
				// A piece that fails to parse is skipped without notice, so the list can hold
				// fewer lines than the text names.
				line = reader.read(WKT_LineString + splitS[i]);
			} catch (ParseException e) {
			}
			if (line != null)
				mElements.add(line);
		 }
	}

	/**
	 * Fill details from gml.
	 *
	 * @param xml the XML
	 */
	public void fillDetailsFromGML(String xml) {
		Element root = null;
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// A document with a DOCTYPE declaration fails to parse and ends in the catch blocks
			// below.
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Builder parser = new Builder(xmlReader);
			// With this overload, xml is the document text and the namespace string serves only as
			// base URI.
			Document doc = parser.build(xml, AIT_Namespace);
			root = doc.getRootElement();
		} catch (ParsingException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (SAXException ex) {
			ex.printStackTrace();
		}
		// On any parse failure the error is only printed, and mElements keeps its earlier content.
		if (root == null)
			return;
		Elements features = root.getChildElements();
		for (int i = 0; i < features.size(); i++) {
			Element feature = features.get(i);
			// featureMember is matched by local name in any namespace, while the nested elements
			// must be in the AIT or GML namespace.
			if (feature.getLocalName().equals(GML_Feature)) {
				Element edge = feature.getFirstChildElement(AIT_Edge, AIT_Namespace);
				if (edge != null) {
					Element curveProp = edge.getFirstChildElement(GML_CurveProp,
							GeoUtil.GML_Namespace);
					if (curveProp != null) {
						Element lineString = curveProp.getFirstChildElement(GML_LineString,
								GeoUtil.GML_Namespace);
						if (lineString != null) {
							Element coordinate = lineString.getFirstChildElement(GML_Coordinates,
									GeoUtil.GML_Namespace);
							// Per feature, only the first Edge, curveProperty, LineString and
							// coordinates are used, and empty coordinates are skipped.
							if (coordinate != null && coordinate.getValue() != null && coordinate.getValue().length() > 0) {
								LineString line = GeoUtil.coordinatesToLineString(coordinate.getValue());
								if (line != null)
									mElements.add(line);
							}
						}
					}

				}
				
			}

		}

	}
}

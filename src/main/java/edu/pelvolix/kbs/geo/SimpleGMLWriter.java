/*
 * Serializes JTS geometries to GML text by wrapping the output of the JTS GML2 writer in fixed XML
 * strings. One path returns a single geometry inside an isochrone element as a string. The other
 * wraps each geometry of an array as a feature member of a WFS feature collection and writes that
 * text to a file. The wrapper strings are static, and the class keeps no state between calls.
 */
package edu.pelvolix.kbs.geo;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.gml2.GMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SimpleGMLWriter {

	protected static String XML_Ver = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n";
	protected static String XML_L1_Open = "<wfs:FeatureCollection xmlns=\"http://www.opengis.net/wfs\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\">\n";
	protected static String XML_L1_Close = "</wfs:FeatureCollection> \n";
	protected static String XML_L2_Open = "<gml:featureMembers>\n";
	protected static String XML_L2_Close = "</gml:featureMembers>\n";
	/**
	 * The %1$s slot takes the feature id that writeGeometry builds from a UUID and the array
	 * index.
	 */
	protected static String XML_L3_Open = "<gml:generic_element gml:id=\"%1$s\">\n";
	protected static String XML_L3_Close = "</gml:generic_element>\n";
	protected static String XML_L4_Open = "<gml:the_geom>\n";
	protected static String XML_L4_Close = "</gml:the_geom>\n";

	protected static String XML_L1b_Open = "<tuw:Results \n> ";
	protected static String XML_L1b_Close = "</tuw:Results> \n";
	protected static String XML_L2b_Open = "<tuw:Isochrone xmlns=\"http://www.kr.tuwien.ac.at/myits/search/1.0\" xmlns:tuw=\"http://www.kr.tuwien.ac.at/myits/search/1.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\">\n";
	protected static String XML_L2b_Close = "</tuw:Isochrone>\n";

	public SimpleGMLWriter() {

	}

	public String writeIsochrone(Geometry g) {
		StringBuffer mainXML = new StringBuffer();
		mainXML.append(XML_Ver);
		mainXML.append(XML_L2b_Open);
		// The false flag keeps the JTS writer from declaring the GML namespace itself; setPrefix
		// makes it emit gml: elements, which the enclosing Isochrone element binds.
		GMLWriter w = new GMLWriter(false);
		w.setPrefix("gml");
		mainXML.append(w.write(g));
		mainXML.append(XML_L2b_Close);
		return mainXML.toString();
	}

	/**
	 * Use this function to write the geometry objects to a GML based file,
	 * wrapped in a WFS feature collection. No OGC schema restriction is
	 * incorporated.
	 * @param geometries
	 *            : array of all geometry objects
	 * @param strFilePath
	 *            : target file path
	 */
	public void writeGeometry(Geometry[] geometries, String strFilePath) {
		StringBuffer mainXML = new StringBuffer();

		// One UUID per call, so ids stay distinct within a file through the appended index, e.g.
		// "<uuid>_0", "<uuid>_1". An empty array yields a collection with an empty featureMembers
		// element.
		UUID idOne = UUID.randomUUID();
		mainXML.append(XML_Ver);
		mainXML.append(XML_L1_Open);
		mainXML.append(XML_L2_Open);

		for (int i = 0; i < geometries.length; i++) {
			String str = String.format(XML_L3_Open, idOne.toString() + "_" + i);
			mainXML.append(str);
			mainXML.append(XML_L4_Open);
			GMLWriter w = new GMLWriter(false);
			w.setPrefix("gml");
			Geometry g = geometries[i];
			mainXML.append(w.write(g));
			mainXML.append(XML_L4_Close);
			mainXML.append(XML_L3_Close);
		}
		
		mainXML.append(XML_L2_Close);
		mainXML.append(XML_L1_Close);

		String output = mainXML.toString();

		try {
			FileUtils.writeStringToFile(new File(strFilePath),
					output);

		} catch (IOException e) {
			// A failed write is only printed, so the caller gets no signal that the file is
			// missing or partial.
			e.printStackTrace();
		}
	}

}

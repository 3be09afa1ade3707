/*
 * Checks that coordinates broken across two lines still give two separate points. The test writes
 * a one-route GML file into a temporary folder and points the reader's static file name at it. It
 * then loads the routes, extracts the coordinates text from the route's raw XML, and converts it
 * to a line string.
 */
package edu.pelvolix.kbs.geo;

import static org.junit.Assert.assertEquals;

import edu.pelvolix.kbs.routing.Route;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vividsolutions.jts.geom.LineString;

/**
 * Routes read from a GML file.
 */
public class SimpleGMLReaderTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void testCoordinatesWrappedAcrossLinesStaySeparate() throws Exception
	{
		File gml = mFolder.newFile("route.gml");
		Files.write(gml.toPath(), ("<ait:Route xmlns:ait=\"http://www.ait.ac.at/ariadne/gml/1.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\">\n"
				+ "<ait:RouteName>r1</ait:RouteName><ait:routeMetaData/>\n"
				+ "<gml:featureMember><ait:Edge><gml:curveProperty><gml:LineString><gml:coordinates>16.38,48.2365\n"
				+ "16.3815,48.238</gml:coordinates></gml:LineString></gml:curveProperty></ait:Edge></gml:featureMember>\n</ait:Route>\n").getBytes());
		// This is a static field, so the setting outlasts this test.
		SimpleGMLReader.RoutesFileName = gml.getPath();

		ArrayList<Route> routes = new SimpleGMLReader().loadAITRoutes();
		assertEquals(1, routes.size());
		Matcher m = Pattern.compile("<gml:coordinates>([^<]*)<").matcher(routes.get(0).rawXML);
		m.find();
		LineString line = GeoUtil.coordinatesToLineString(m.group(1));
		// The newline between 48.2365 and 16.3815 must separate the points, leaving two points
		// with the last at latitude 48.238.
		assertEquals(2, line.getNumPoints());
		assertEquals(48.238, line.getEndPoint().getY(), 0);
	}
}

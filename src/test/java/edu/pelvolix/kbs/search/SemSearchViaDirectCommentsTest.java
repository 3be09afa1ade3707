/*
 * Integration tests that run the via search, the direct search and the route-comment store against
 * the demo data in a local PostgreSQL database. The keyword index is rebuilt through the command
 * line once, before any test of the class runs. Each test instance gets its own user id, and the
 * comments stored under that id are deleted after each test. Search results are read back from the
 * returned XML with the helpers of SemSearchNRTest.
 */
package edu.pelvolix.kbs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.geo.GeoUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.lucene.spatial.DistanceUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search along the way, the direct route and route comments, on the demo data with the routing
 * stand-in running.
 */
public class SemSearchViaDirectCommentsTest
{
	/**
	 * JUnit 4 creates a new instance for each test method, so each test writes its comments under
	 * an id of its own, and runs of the class do not share rows.
	 */
	private final String mUser = "nrtests-" + System.nanoTime();

	@BeforeClass
	public static void generateKeywordIndex()
	{
		// The searches below look up keywords in this index, so it has to exist before the first
		// test.
		SemSearchCli.main(new String[] {"-c=GEN_KW"});
	}

	private static Connection connect() throws Exception
	{
		// Each call opens a new connection, and each caller closes it with try-with-resources.
		return DriverManager.getConnection("jdbc:postgresql://localhost/semsearch", "postgres", "");
	}

	/**
	 * The SQL must have exactly one parameter, which gets the user id; the result is the first
	 * column of the first row.
	 */
	private int countRows(String sql, String user) throws Exception
	{
		try (Connection con = connect(); PreparedStatement st = con.prepareStatement(sql))
		{
			st.setString(1, user);
			ResultSet rs = st.executeQuery();
			// The return value of next is not checked, which is enough for an aggregate such as
			// count(*), since that always gives one row.
			rs.next();
			return rs.getInt(1);
		}
	}

	@After
	public void deleteComments() throws Exception
	{
		// Runs even when a test stored nothing, in which case it deletes no rows.
		try (Connection con = connect(); PreparedStatement st = con.prepareStatement("DELETE FROM gis.its_comment WHERE user_id = ?"))
		{
			st.setString(1, mUser);
			st.executeUpdate();
		}
	}

	@Test
	public void testViaKeepsOnlyPoisNearTheOtherKind() throws Exception
	{
		SemSearchVIA search = new SemSearchVIA("museum;near;park", "48.2365,16.380;48.2400,16.390", SemSearch.Router_Modality_Foot,
				600, null, true, true, null, new HashMap<String, String>());
		assertEquals(Arrays.asList("Museum of Clocks / Linden Park"), SemSearchNRTest.names(search.evalQuery(true)));
	}

	@Test
	public void testViaRetriesWithTheLargerBox() throws Exception
	{
		// no museum lies in the first box around these points, the larger box holds them all
		SemSearchVIA search = new SemSearchVIA("museum;near;park", "48.2450,16.3950;48.2460,16.3960", SemSearch.Router_Modality_Foot,
				600, null, false, true, null, new HashMap<String, String>());
		assertEquals(Arrays.asList("Museum of Clocks / Linden Park"), SemSearchNRTest.names(search.evalQuery(true)));
	}

	@Test
	public void testViaWithoutKnownKeywordClosesItsConnection() throws Exception
	{
		SemSearchVIA search = new SemSearchVIA("xyzzy", "48.2365,16.380;48.2400,16.390", SemSearch.Router_Modality_Foot,
				600, null, false, true, null, new HashMap<String, String>());
		// With a keyword that the index does not know, the search is expected to end and close its
		// connection.
		search.evalQuery(true);
		try
		{
			search.mConnection.createStatement();
			fail();
		}
		catch (RuntimeException e)
		{
			// Any exception other than a RuntimeException propagates and fails the test.
			assertTrue(e.getMessage().contains("closed"));
		}
	}

	@Test
	public void testDirectRouteAndMissingPointB() throws Exception
	{
		String xml = new SemSearchDirect("48.2365,16.380;48.2400,16.390", SemSearch.Router_Modality_Foot, 600, null, null,
				new HashMap<String, String>()).evalQuery(false);
		// The great-circle distance between the two points, with the radius scaled by 1000; the
		// distance in the XML has to lie within 1 % of it.
		double expected = DistanceUtils.haversine(Math.toRadians(48.2365), Math.toRadians(16.380), Math.toRadians(48.2400),
				Math.toRadians(16.390), GeoUtil.EARTH_RADIUS * 1000);
		double distance = Double.parseDouble(SemSearchNRTest.find("<tuw:distance>([^<]+)<", xml).get(0));
		assertEquals(expected, distance, expected * 0.01);

		try
		{
			// Only one point is given, so point B is missing.
			new SemSearchDirect("48.2365,16.380", SemSearch.Router_Modality_Foot, 600, null, null, new HashMap<String, String>()).evalQuery(false);
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().startsWith("Invalid input parameter: Point A and B have to be defined"));
		}
	}

	@Test
	public void testCommentIsUpdatedAndReturned() throws Exception
	{
		SemSearchComments comments = new SemSearchComments();
		comments.setRouteComment(mUser, null, "r1", "s1", "first");
		// The same user, route and segment replace the first text instead of adding a row, so the
		// count below stays 1.
		comments.setRouteComment(mUser, null, "r1", "s1", "it's <late>");

		assertEquals(1, countRows("SELECT count(*) FROM gis.its_comment WHERE user_id = ?", mUser));
		String xml = comments.getRouteComment(mUser, null, "r1", "s1");
		// The text comes back XML-escaped: the apostrophe as &apos; and the angle brackets as &lt;
		// and &gt;.
		assertEquals(Arrays.asList("it&apos;s &lt;late&gt;"), SemSearchNRTest.find("<tuw:comment>([^<]*)</tuw:comment>", xml));
		// A route without a comment gives null rather than an empty document.
		assertNull(comments.getRouteComment(mUser, null, "unknown", "s1"));
	}
}

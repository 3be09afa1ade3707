package edu.pelvolix.kbs.ldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.pelvolix.kbs.ldm.parser.Rule;
import edu.pelvolix.kbs.search.SemSearch;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Evaluates LDM queries on the demo database (schema public, stream table stream_speed).
 */
public class SemSearchLDMTest
{
	@org.junit.Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Keeps the result of the last step evalQuery runs (the merge query of an aggregate, or a spatial join). */
	static class Capture extends SemSearchLDM
	{
		QueryResultLDM mLast;

		Capture(String query)
		{
			super(query, null, SemSearch.Router_Modality_Foot, 0, null, null, new HashMap<String, String>());
		}

		@Override
		protected QueryResultLDM getResultsDB(String mainSQL, int geoID)
		{
			return mLast = super.getResultsDB(mainSQL, geoID);
		}

		@Override
		protected QueryResultLDM evalSpatialJoin(Rule joinRule, Hashtable<String, QueryResultLDM> interResults, int geoID)
		{
			return mLast = super.evalSpatialJoin(joinRule, interResults, geoID);
		}
	}

	private static QueryResultLDM eval(String query) throws Exception
	{
		Capture search = new Capture(query);
		search.evalQuery(false);
		return search.mLast;
	}

	private static List<String> rows(QueryResultLDM result, String... vars)
	{
		List<String> rows = new ArrayList<String>();
		for (ResultLDM row : result.getResults())
		{
			String text = "";
			for (String var : vars)
				text += (text.isEmpty() ? "" : " ") + row.getAttByVar(var);
			rows.add(text);
		}
		Collections.sort(rows);
		return rows;
	}

	private static List<String> views(Connection con) throws Exception
	{
		List<String> names = new ArrayList<String>();
		ResultSet rset = con.createStatement().executeQuery("SELECT schemaname || '.' || viewname FROM pg_views WHERE viewname LIKE 'v\\_%' ORDER BY 1");
		while (rset.next())
			names.add(rset.getString(1));
		return names;
	}

	@Test
	public void testDemoQuery() throws Exception
	{
		// only car1 is fast (bus1 averages 20) and near light1 (car2 and light2 are far away)
		assertEquals(Arrays.asList("car1 light1"), rows(eval("ldm/demo.txt"), "x", "z"));
	}

	/** A query of one rule, its join tree that rule alone unless given. */
	private String query(String name, String rule, String... joinTree) throws Exception
	{
		File txt = mFolder.newFile(name + ".txt");
		Files.write(txt.toPath(), rule.getBytes());
		Files.write(new File(mFolder.getRoot(), name + ".jtx").toPath(), String.join("\n", joinTree.length > 0 ? joinTree : new String[] {rule}).getBytes());
		return txt.getPath();
	}

	@Test
	public void testAggregateBuiltInFiltersVehicle() throws Exception
	{
		// averages of the last 10 seconds: car1 45, car2 40, bus1 20 (its 95 of 10 minutes ago is out)
		assertEquals(Arrays.asList("car1", "car2"), rows(eval(query("fast", "fast_F(x,s) :- vehicle(x), speed(x,s)[avg,10], s > 30.\n")), "x"));
		// the last speeds are 48, 44 and 22; the first ones 42, 36 and 18
		assertEquals(Arrays.asList("car1", "car2"), rows(eval(query("last", "last_F(x,s) :- vehicle(x), speed(x,s)[last,10], s > 40.\n")), "x"));
	}

	@Test
	public void testUnsupportedAggregateFailsWithItsReason() throws Exception
	{
		try
		{
			eval(query("median", "med_F(x,s) :- vehicle(x), speed(x,s)[median,10], s > 30.\n"));
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("not supported"));
		}
	}

	@Test
	public void testWithinSkipsRowsWithoutGeometry() throws Exception
	{
		// the vehicles' rows carry no position
		assertEquals(Arrays.asList(), rows(eval(query("within", "q(x,z) :- vehicle(x), trafficLight(z), hasPosition(z,w), within(x,w).",
				"veh_N(x) :- vehicle(x).", "light_N(z,w) :- trafficLight(z), hasPosition(z,w).", "q_S(x,z) :- veh_N(x), within(x,w), light_N(z,w).")), "x", "z"));
	}

	@Test
	public void testCleanAllViews() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/semsearch", "postgres", "");
		try
		{
			con.createStatement().execute("CREATE VIEW public.v_speed_summary AS SELECT 1 AS a");
			List<String> before = views(con);
			eval("ldm/demo.txt");
			List<String> left = views(con);
			left.removeAll(before);
			// the views of the normal atoms are dropped, the aggregate's view is left
			assertEquals(1, left.size());
			assertTrue(left.toString(), left.get(0).matches("public\\.v_[0-9]+_speed1_f"));

			new SemSearchLDM().cleanAllViews();
			assertEquals(Arrays.asList("public.v_speed_summary"), views(con));
		}
		finally
		{
			con.createStatement().execute("DROP VIEW IF EXISTS public.v_speed_summary");
			con.close();
		}
	}
}

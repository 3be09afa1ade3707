package edu.pelvolix.kbs.ldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void testAggregateBuiltInFiltersVehicle() throws Exception
	{
		String rule = "fast_F(x,s) :- vehicle(x), speed(x,s)[avg,10], s > 30.\n";
		File txt = mFolder.newFile("fast.txt");
		Files.write(txt.toPath(), rule.getBytes());
		Files.write(new File(mFolder.getRoot(), "fast.jtx").toPath(), rule.getBytes());

		// averages of the last 10 seconds: car1 45, car2 40, bus1 20 (its 95 of 10 minutes ago is out)
		assertEquals(Arrays.asList("car1", "car2"), rows(eval(txt.getPath()), "x"));
	}

	@Test
	public void testCleanAllViews() throws Exception
	{
		Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/semsearch", "postgres", "");
		try
		{
			con.createStatement().execute("CREATE VIEW public.v_speed_summary AS SELECT 1 AS a");
			eval("ldm/demo.txt");
			List<String> left = views(con);
			assertTrue(left.toString(), left.stream().anyMatch(v -> v.matches("public\\.v_[0-9]+_speed1_f")));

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

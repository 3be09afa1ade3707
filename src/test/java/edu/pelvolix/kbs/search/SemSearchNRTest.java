package edu.pelvolix.kbs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.routing.RouterFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search near a point and the route and isochrone cache it fills, on the demo data with the
 * routing stand-in running.
 */
public class SemSearchNRTest
{
	private static final String Point = "48.2365,16.380";

	@BeforeClass
	public static void generateKeywordIndex()
	{
		SemSearchCli.main(new String[] {"-c=GEN_KW"});
	}

	static List<String> find(String regex, String xml)
	{
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(xml);
		while (m.find())
			found.add(m.group(1));
		Collections.sort(found);
		return found;
	}

	static List<String> names(String xml)
	{
		return find("<tuw:name>([^<]*)</tuw:name>", xml);
	}

	private static String search(String query, boolean keywords, String... args) throws Exception
	{
		SemSearchNR search = new SemSearchNR(query, Point, SemSearch.Router_Modality_Foot, 600, null, null, new HashMap<String, String>());
		if (args.length > 0)
			search.parse(args);
		return search.evalQuery(keywords);
	}

	@Test
	public void testKeywordFindsSubconceptAndRoutesToNearPois() throws Exception
	{
		// Gallery of Modern Art is typed only as ArtMuseum; Railway Museum is out of reach
		assertEquals(Arrays.asList("Gallery of Modern Art", "Museum of Clocks"), names(search("museum", true)));
	}

	@Test
	public void testEventKeywordKeepsOnlyCurrentEvents() throws Exception
	{
		// Jazz Night is over, Midnight Session runs on no weekday
		assertEquals(Arrays.asList("Summer Concert"), names(search("concert", true)));
	}

	@Test
	public void testConjunctiveQueryWithParsedStrategyB2() throws Exception
	{
		assertEquals(Arrays.asList("Gallery of Modern Art", "Museum of Clocks"),
				names(search("geot:Museum", false, "--r2", "20", "--s", "B2")));
		// without --r2 the configured distance holds
		assertEquals(Arrays.asList("Gallery of Modern Art", "Museum of Clocks"), names(search("geot:Museum", false, "--s", "B2")));
	}

	@Test
	public void testConjunctiveQueryWithNextMarker() throws Exception
	{
		assertEquals(Arrays.asList("Museum of Clocks / Linden Park"), names(search("geot:Museum;geot:isLocatedNext;geot:Park", false)));
	}

	@Test
	public void testConceptKeywordBetweenTwoIndividuals() throws Exception
	{
		// only the Museum of Clocks has wifi, free entry and an audio guide
		assertEquals(Arrays.asList("Museum of Clocks"), names(search("wifi;free entry;audio guide", true)));
	}

	@Test
	public void testCacheHoldsRoutesAndIsochroneUntilCleared() throws Exception
	{
		String xml = search("museum", true);
		String session = find("<tuw:id>([^<]+)</tuw:id>", xml).get(0);
		List<String> routeIds = find("<tuw:route id=\"([^\"]+)\"", xml);
		assertEquals(2, routeIds.size());

		RouterFacade facade = new RouterFacade();
		for (String id : routeIds)
			assertTrue(facade.getRouteDetails(session, id).contains("RouteName>" + id + "<"));
		assertTrue(facade.getIsochroneDetails(session).contains("gml:Polygon"));

		facade.clearRouteCache();
		assertNull(facade.getRouteDetails(session, routeIds.get(0)));
		assertNull(facade.getIsochroneDetails(session));
	}
}

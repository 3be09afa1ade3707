package edu.pelvolix.kbs.keywords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.dl.DLKBLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.javatuples.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The keyword index built by GEN_KW from the demo ontology (geokbfile), in the Redis on localhost.
 */
public class KeywordGeneratorTest
{
	private static KeywordGenerator Generator;
	private static ArrayList<Pair<String, String>> Labels = new ArrayList<Pair<String, String>>();

	@BeforeClass
	public static void generateIndex() throws Exception
	{
		SemSearchCli.main(new String[] {"-c=GEN_KW"});
		Generator = new KeywordGenerator();

		DLKBLoader loader = new DLKBLoader();
		loader.loadKB("data/geokb.owl");
		Labels.addAll(loader.getTBoxConceptsRoleLabels());
		Labels.addAll(loader.getABoxIndividualLabels());
	}

	@Test
	public void testPrefixCompletesToAllLabels()
	{
		ArrayList<String> expected = new ArrayList<String>();
		for (Pair<String, String> label : Labels)
		{
			if (label.getValue1().toLowerCase().startsWith("mus"))
				expected.add(label.getValue1().toLowerCase());
		}
		Collections.sort(expected);
		assertFalse(expected.isEmpty());

		KeywordResults results = Generator.getKeywords(new String[] {"mus"}, expected.size() + 1, true);
		assertEquals(expected, results.getKeywords(0));
	}

	@Test
	public void testReachableKeywordsCombine()
	{
		// a museum (a building) has qualitative values such as wifi; a park has none
		KeywordResults linked = Generator.getKeywords(new String[] {"museum", "wifi"}, 3, true);
		assertEquals(Arrays.asList(linked.getKeywords(0).get(0), linked.getKeywords(1).get(0)),
				Arrays.asList(linked.getCombinations()[0].trim().split("\\s+")));

		KeywordResults unlinked = Generator.getKeywords(new String[] {"park", "wifi"}, 3, true);
		assertEquals(unlinked.getKeywords(0).get(0), unlinked.getCombinations()[0]);
	}

	@Test
	public void testSpatialPredicateKeywordGivesItsUri()
	{
		String near = null;
		for (Pair<String, String> label : Labels)
		{
			if (label.getValue0().equals(SpatialPredicatesMyITS.KeywordQueryNext))
				near = label.getValue1();
		}

		KeywordResults results = Generator.getKeywords(new String[] {"museum", near, "park"}, 3, false);
		String[] uris = Generator.getUrisFromSearchStrings(results);
		assertEquals(3, uris.length);
		assertEquals(SpatialPredicatesMyITS.KeywordQueryNext, uris[1]);
	}
}

/*
 * Builds the keyword index once through the command line's GEN_KW command. It then asks a
 * KeywordGenerator for prefix completions, keyword combinations and URIs, comparing the
 * completions with the labels DLKBLoader reads from data/geokb.owl. The last test loads a small
 * ontology with a subclass cycle and an anonymous class into another Redis database and checks the
 * roles whose range is Stop.
 */
package edu.pelvolix.kbs.keywords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.dl.DLKBLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
	// two roles share the range Stop; Bus and Tram are subclasses of each other; an anonymous
	// class is a subclass of Stop and the type of an individual
	private static final String CyclicOntology = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
			+ " xmlns:rdfs='http://www.w3.org/2000/01/rdf-schema#' xmlns:owl='http://www.w3.org/2002/07/owl#'"
			+ " xml:base='http://example.org/t'><owl:Ontology rdf:about='http://example.org/t'/>"
			+ "<owl:Class rdf:about='#Stop'/><owl:Class rdf:about='#Bus'><rdfs:subClassOf rdf:resource='#Tram'/></owl:Class>"
			+ "<owl:Class rdf:about='#Tram'><rdfs:subClassOf rdf:resource='#Bus'/></owl:Class>"
			+ "<owl:ObjectProperty rdf:about='#busStop'><rdfs:domain rdf:resource='#Bus'/><rdfs:range rdf:resource='#Stop'/></owl:ObjectProperty>"
			+ "<owl:ObjectProperty rdf:about='#tramStop'><rdfs:domain rdf:resource='#Tram'/><rdfs:range rdf:resource='#Stop'/></owl:ObjectProperty>"
			+ "<owl:Class><owl:complementOf rdf:resource='#Bus'/><rdfs:subClassOf rdf:resource='#Stop'/></owl:Class>"
			+ "<owl:NamedIndividual rdf:about='#s1'><rdfs:label>main stop</rdfs:label><rdf:type><owl:Restriction>"
			+ "<owl:onProperty rdf:resource='#busStop'/><owl:someValuesFrom rdf:resource='#Stop'/></owl:Restriction></rdf:type>"
			+ "</owl:NamedIndividual></rdf:RDF>";

	private static KeywordGenerator Generator;
	/**
	 * Filled once before the tests; in each pair, value0 is a URI and value1 its label, as the
	 * tests below use them.
	 */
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
			// Completions are compared in lower case and sorted order, so the expected list is
			// built the same way.
			if (label.getValue1().toLowerCase().startsWith("mus"))
				expected.add(label.getValue1().toLowerCase());
		}
		Collections.sort(expected);
		assertFalse(expected.isEmpty());

		// Asking for one more result than there are matching labels shows that no extra keyword
		// comes back and none is missing.
		KeywordResults results = Generator.getKeywords(new String[] {"mus"}, expected.size() + 1, true);
		assertEquals(expected, results.getKeywords(0));
	}

	@Test
	public void testReachableKeywordsCombine()
	{
		// a museum (a building) has qualitative values such as wifi; a park has none
		KeywordResults linked = Generator.getKeywords(new String[] {"museum", "wifi"}, 3, true);
		// Museum and wifi are linked, so the first combination is each input's top keyword, in
		// input order, separated by whitespace.
		assertEquals(Arrays.asList(linked.getKeywords(0).get(0), linked.getKeywords(1).get(0)),
				Arrays.asList(linked.getCombinations()[0].trim().split("\\s+")));

		KeywordResults unlinked = Generator.getKeywords(new String[] {"park", "wifi"}, 3, true);
		// Park and wifi are not linked, so the first combination is the first input's top keyword
		// alone.
		assertEquals(unlinked.getKeywords(0).get(0), unlinked.getCombinations()[0]);
	}

	@Test
	public void testSpatialPredicateKeywordGivesItsUri()
	{
		String near = null;
		for (Pair<String, String> label : Labels)
		{
			// Finds the label of the spatial predicate to use as the middle keyword; near stays
			// null if no URI matches.
			if (label.getValue0().equals(SpatialPredicatesMyITS.KeywordQueryNext))
				near = label.getValue1();
		}

		KeywordResults results = Generator.getKeywords(new String[] {"museum", near, "park"}, 3, false);
		String[] uris = Generator.getUrisFromSearchStrings(results);
		assertEquals(3, uris.length);
		// The middle search string resolves to the predicate's own URI.
		assertEquals(SpatialPredicatesMyITS.KeywordQueryNext, uris[1]);
	}

	@Test
	public void testIndexKeepsEveryRoleOfARangeDespiteCyclesAndAnonymousClasses() throws Exception
	{
		File owl = File.createTempFile("cyclic", ".owl");
		Files.write(owl.toPath(), CyclicOntology.getBytes(StandardCharsets.UTF_8));
		KeywordGenerator generator = new KeywordGenerator();
		// Points this generator, not the shared one, at the temporary ontology.
		generator.mGeoConceptsKB = owl.getPath();
		// a database of its own, beside the demo index
		generator.mJedis.select(1);
		try
		{
			generator.initKeywords();
			ArrayList<String> roles = new ArrayList<String>();
			for (SimpleConceptRoleLevel role : generator.getSortedDomainObjRolesForRange("geot:Stop"))
				roles.add(role.RoleUri + " " + role.ConceptUri);
			Collections.sort(roles);
			// Both roles with range Stop come back, each with its domain class, even though Bus
			// and Tram include each other and an unnamed class also lies below Stop.
			assertEquals(Arrays.asList("geot:busStop geot:Bus", "geot:tramStop geot:Tram"), roles);
		}
		finally
		{
			// Runs in finally so cleanup happens even when an assertion fails.
			generator.flushRedis(true);
			owl.delete();
		}
	}
}

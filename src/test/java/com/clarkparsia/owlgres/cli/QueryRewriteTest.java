/*
 * Runs against a local PostgreSQL database. Before all tests, it rebuilds schema owltest and fills
 * its TBox and ABox tables with a small ontology and data; after all tests, it drops the schema.
 * Each test either rewrites a SPARQL query into a view through queryRewrite.main and reads the
 * view back as a set of '|'-joined rows, or checks the assertion counts that updateStatistics
 * writes to tbox_name. All tests share the one static connection and its search_path.
 */
package com.clarkparsia.owlgres.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.clarkparsia.owlgres.store.connection.impl.PostgreSQLStoreConnection;
import com.clarkparsia.owlgres.store.impl.StoreBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads a small store into schema owltest of database semsearch and rewrites queries over it.
 */
public class QueryRewriteTest
{
	private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
			+ "PREFIX geot: <http://example.org/geot#> ";

	private static PostgreSQLStoreConnection conn;

	@BeforeClass
	public static void load() throws SQLException
	{
		conn = new PostgreSQLStoreConnection("127.0.0.1", "semsearch", "postgres", null);
		conn.connect();
		// Dropping the schema first lets a run start over when an earlier run left it behind.
		conn.execute("DROP SCHEMA IF EXISTS owltest CASCADE");
		conn.execute("CREATE SCHEMA owltest");
		// The relations created next, and unqualified names used later such as tbox_name, resolve
		// into owltest through this path.
		conn.execute("SET search_path TO owltest");
		conn.createTBoxRelations();
		conn.createABoxRelations();
		// Museum <= Place; hasGuide has domain Place; locatedIn has range City; isIn <= locatedIn
		String[] names = { "Place", "C", "Museum", "C", "City", "C", "hasGuide", "O", "locatedIn", "O", "isIn", "O",
				"hasName", "D" };
		// Ids follow the array order: Place 1, Museum 2, City 3, hasGuide 4, locatedIn 5, isIn 6,
		// hasName 7. The inclusion rows below refer to these ids.
		for (int i = 0; i < names.length; i += 2) {
			insert("INSERT INTO tbox_name (id, name, kind) VALUES (?, ?, ?)", i / 2 + 1, names[i], names[i + 1]);
		}
		insert("INSERT INTO tbox_concept_inclusion VALUES (?, ?, ?)", 2, "C", 1);
		insert("INSERT INTO tbox_concept_inclusion VALUES (?, ?, ?)", 4, "E", 1);
		insert("INSERT INTO tbox_concept_inclusion VALUES (?, ?, ?)", 5, "I", 3);
		insert("INSERT INTO tbox_object_role_inclusion VALUES (?, ?)", 6, 5);
		String[] individuals = { "poi_1", "poi_2", "poi_3", "poi_4", "guide_1", "city_1", "city_2", "poi_8" };
		// Each individual's id is its array position plus one, so city_1 is 6, city_2 is 7 and
		// poi_8 is 8.
		for (int i = 0; i < individuals.length; i++) {
			insert("INSERT INTO individual_name VALUES (?, ?)", i + 1, individuals[i]);
		}
		// As the expected views show, these make poi_1 a Place, poi_2 and poi_8 Museums, and
		// city_2 a City; poi_3 gets a guide, and poi_4 isIn city_1.
		conn.addConceptAssertion(1, 1);
		conn.addConceptAssertion(2, 2);
		conn.addConceptAssertion(8, 2);
		conn.addConceptAssertion(7, 3);
		conn.addObjectRoleAssertion(3, 4, 5);
		conn.addObjectRoleAssertion(4, 6, 6);
		conn.addDataRoleAssertion(2, 7, "Clocks", null, null);
	}

	@AfterClass
	public static void drop()
	{
		conn.execute("DROP SCHEMA owltest CASCADE");
		conn.close();
	}

	private static void insert(String sql, Object... values) throws SQLException
	{
		PreparedStatement stmt = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Columns are joined with '|' and kept in a set, so row order is ignored and equal rows count
	 * once.
	 */
	private static Set<String> rows(String sql) throws SQLException
	{
		Set<String> rows = new HashSet<String>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next()) {
			String row = rs.getString(1);
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				row += "|" + rs.getString(i);
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	private static void rewrite(String view, int columns, String where)
	{
		queryRewrite.main("127.0.0.1", "semsearch", "postgres", "", true, view, "owltest", columns, PREFIXES + where);
	}

	@Test
	public void conceptViewHoldsSubconceptAndDomainInstances() throws SQLException
	{
		// poi_3 counts as a Place only because it is the subject of hasGuide, and poi_2 and poi_8
		// count only through Museum.
		rewrite("v_place", 1, "SELECT ?x WHERE { ?x rdf:type geot:Place }");
		assertEquals(new HashSet<String>(Arrays.asList("poi_1", "poi_2", "poi_3", "poi_8")),
				rows("SELECT att1 FROM owltest.v_place"));
	}

	@Test
	public void roleAtomAnsweredThroughSubRole() throws SQLException
	{
		// There is no direct locatedIn assertion; poi_4's isIn assertion gives the only answer.
		rewrite("v_located", 2, "SELECT ?x ?c WHERE { ?x geot:locatedIn ?c }");
		assertEquals(new HashSet<String>(Arrays.asList("poi_4|city_1")), rows("SELECT att1, att2 FROM owltest.v_located"));
	}

	@Test
	public void includeIdsKeepsNameAndIdColumns() throws SQLException
	{
		// city_1 is a City as the range of locatedIn, through its sub-role isIn
		queryRewrite.main("127.0.0.1", "semsearch", "postgres", "", true, true, "v_city", "owltest", 1,
				PREFIXES + "SELECT DISTINCT ?c WHERE { ?c rdf:type geot:City }");
		// The id column carries the individual ids 6 and 7.
		assertEquals(new HashSet<String>(Arrays.asList("city_1|6", "city_2|7")),
				rows("SELECT att_c, iid_c FROM owltest.v_city"));
	}

	@Test
	public void literalResultBesideIndividualName() throws SQLException
	{
		rewrite("v_named", 2, "SELECT ?x ?n WHERE { ?x geot:hasName ?n }");
		assertEquals(new HashSet<String>(Arrays.asList("poi_2|Clocks")), rows("SELECT att1, att2 FROM owltest.v_named"));
	}

	@Test
	public void unknownConceptFailsWithItsName()
	{
		try {
			// Musem is not in tbox_name, and the error must name it.
			rewrite("v_bad", 1, "SELECT ?x WHERE { ?x rdf:type geot:Musem }");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Musem"));
		}
	}

	@Test
	public void updateStatisticsWritesAssertionCounts() throws SQLException
	{
		conn.updateStatistics(new StoreBase(conn));
		// Each entity counts only its own assertions. Museum has poi_2 and poi_8, and locatedIn
		// has 0 because poi_4's assertion is under isIn. The ABox size of 7 is 4 concept, 2 object
		// role and 1 data role assertions.
		assertEquals(new HashSet<String>(Arrays.asList("Place|1", "Museum|2", "City|1", "hasGuide|1", "locatedIn|0", "isIn|1",
				"hasName|1")), rows("SELECT name, frequency FROM tbox_name"));
		assertEquals(7, conn.sizeABox());
	}

	@Test
	public void updateStatisticsRollsBackWhenAnEntityIsGone() throws SQLException
	{
		// The store is built while hasName still exists; deleting hasName afterwards makes
		// updateStatistics fail.
		StoreBase store = new StoreBase(conn);
		// Zeroing all frequencies first makes any count written before the failure show up in the
		// check below.
		conn.execute("UPDATE tbox_name SET frequency = 0");
		// the data role is updated last, after the concepts and object roles
		conn.execute("DELETE FROM tbox_name WHERE name = 'hasName'");
		try {
			conn.updateStatistics(store);
			fail();
		} catch (RuntimeException e) {
		} finally {
			// Restores hasName with id 7 so that other tests still find it.
			insert("INSERT INTO tbox_name (id, name, kind) VALUES (?, ?, ?)", 7, "hasName", "D");
		}
		// No nonzero frequency means the concept and object role counts written before the failure
		// were rolled back.
		assertEquals(new HashSet<String>(), rows("SELECT name FROM tbox_name WHERE frequency <> 0"));
	}
}

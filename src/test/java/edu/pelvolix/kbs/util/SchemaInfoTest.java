package edu.pelvolix.kbs.util;

import static org.junit.Assert.assertEquals;

import edu.pelvolix.kbs.SemSearchCli;
import edu.pelvolix.kbs.keywords.KeywordGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schema item that a search's concepts choose, with the keyword index of the demo ontology.
 */
public class SchemaInfoTest
{
	@BeforeClass
	public static void generateKeywordIndex()
	{
		SemSearchCli.main(new String[] {"-c=GEN_KW"});
	}

	@Test
	public void testFirstKeyWinsOverALaterExactKey() throws Exception
	{
		SchemaInfo schema = new SchemaInfo();
		schema.load();
		schema.schemaItems.put("geot:Park", schema.new SchemaInfoItem("park", "geom", "id", "name", "poi", 4326));

		// a Concert is an Event (schema key geot:Event) by inclusion; geot:Park is a key itself
		assertEquals("events", schema.getInfoItem(new String[] {"geot:Concert", "geot:Park"}, new KeywordGenerator()).mainTable);
	}
}

/*
 * Parses rules with SimpleRuleParser and checks the literals it builds. It then checks that
 * malformed rules fail with the line and column where parsing stopped, counted on from the given
 * start.
 */
package edu.pelvolix.kbs.ldm.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimpleRuleParserTest
{
	@Test
	public void testAtomAggregateAndBuiltIn() throws Exception
	{
		// Spaces inside the brackets are skipped, so the parameter comes out as "avg,60"; the dot
		// after 30.5 ends the rule.
		Rule rule = new SimpleRuleParser().parse("q_F(x,y) :- speed(x, y)[ avg , 60 ],\n car(x), y >= 30.5.", 0, 0);

		ILiteral head = rule.getHeadLiteral();
		assertEquals("q_F", head.getPredicateName());
		assertEquals("x", head.getTerm(0).toString());
		assertEquals("y", head.getTerms()[1].toString());
		assertEquals(3, rule.getBodyLength());
		assertTrue(rule.hasAggregate());

		ILiteral agg = rule.getBodyLiteral(0);
		assertTrue(agg.IsAggregate());
		assertEquals("speed", agg.getPredicate().getName());
		assertEquals("avg,60", agg.getAddParameter());
		assertEquals("y", agg.getTerm(1).toString());

		ILiteral atom = rule.getBodyLiterals()[1];
		assertFalse(atom.IsAggregate());
		assertFalse(atom instanceof BuiltInLiteral);
		assertEquals("car", atom.getPredicate().getName());
		assertEquals(1, atom.getArity());
		assertEquals("x", atom.getTerm(0).toString());

		ILiteral builtIn = rule.getBodyLiteral(2);
		assertTrue(builtIn instanceof BuiltInLiteral);
		assertFalse(builtIn.IsAggregate());
		// The terms are y, >= and 30.5: >= is tried before >, and the dot in 30.5 is kept because
		// a digit follows it.
		assertEquals("rf.att_y>=30.5", "rf.att_"+builtIn.getTerm(0)+builtIn.getTerm(1)+builtIn.getTerm(2));

		Rule plain = new SimpleRuleParser().parse("q_J(x,z) :- a_N(x,y), b_N(y,z)", 0, 0);
		assertFalse(plain.hasAggregate());
		assertEquals("b_N", plain.getBodyLiteral(1).getPredicateName());
	}

	@Test
	public void testMalformedRuleNamesPosition()
	{
		// The newline resets the column and the space before car makes it 1; parsing stops at y,
		// column 7, expecting ')'.
		assertFails("q_N(x) :-\n car(x y)", 0, 0, "line 1, column 7");
		// Columns count on from 4: q_N(x) ends at 10, and c at 11 is where ':-' was expected.
		assertFails("q_N(x) car(x)", 2, 4, "line 2, column 11");
		assertFails("q_F(x) :- s(x)[avg,ten]", 0, 0, "line 0, column 19");
	}

	private static void assertFails(String text, int line, int column, String position)
	{
		try
		{
			new SimpleRuleParser().parse(text, line, column);
			fail("parsed: "+text);
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(position));
		}
	}
}

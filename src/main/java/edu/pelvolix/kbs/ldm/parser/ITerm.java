package edu.pelvolix.kbs.ldm.parser;

/**
 * A term of a literal: a variable, a number or, in a built-in, the operator.
 */
public interface ITerm
{
	/**
	 * The term as written in the rule; a variable x gives x.
	 */
	public String toString();
}

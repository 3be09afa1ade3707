package edu.pelvolix.kbs.ldm.parser;

/**
 * The predicate of a literal; for a built-in its name is the operator.
 */
public class Predicate
{
	private String mName;

	Predicate(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}
}

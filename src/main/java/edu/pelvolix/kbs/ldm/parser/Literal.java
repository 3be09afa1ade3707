/*
 * Holds one parsed literal: a predicate built from the name, the terms in written order, and the
 * aggregate text "fn,window", which is null for plain atoms and built-ins.
 */
package edu.pelvolix.kbs.ldm.parser;

class Literal implements ILiteral
{
	private Predicate mPredicate;
	private ITerm[] mTerms;
	private String mAddParameter;

	Literal(String predicateName, ITerm[] terms, String addParameter)
	{
		mPredicate = new Predicate(predicateName);
		// The caller's array is kept as is, so getTerms hands out this same array.
		mTerms = terms;
		mAddParameter = addParameter;
	}

	public Predicate getPredicate()
	{
		return mPredicate;
	}

	public String getPredicateName()
	{
		return mPredicate.getName();
	}

	public int getArity()
	{
		return mTerms.length;
	}

	public ITerm getTerm(int i)
	{
		return mTerms[i];
	}

	public ITerm[] getTerms()
	{
		return mTerms;
	}

	public boolean IsAggregate()
	{
		return mAddParameter != null;
	}

	public String getAddParameter()
	{
		return mAddParameter;
	}
}

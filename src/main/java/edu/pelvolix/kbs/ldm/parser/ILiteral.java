package edu.pelvolix.kbs.ldm.parser;

/**
 * An atom <code>pred(x,y)</code>, an aggregate atom <code>pred(x,y)[fn,window]</code> or a built-in.
 */
public interface ILiteral
{
	public Predicate getPredicate();

	public String getPredicateName();

	public int getArity();

	public ITerm getTerm(int i);

	public ITerm[] getTerms();

	public boolean IsAggregate();

	/**
	 * For an aggregate atom "fn,window" (window in seconds), else null.
	 */
	public String getAddParameter();
}

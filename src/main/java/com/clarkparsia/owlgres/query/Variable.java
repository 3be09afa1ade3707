package com.clarkparsia.owlgres.query;

/**
 * A SPARQL or datalog query variable. Here a variable is associated with an identifier,
 * an optional name and an optional query position (subject, predicate, object).
 */
public interface Variable extends QueryIndividual, QueryLiteral, QueryAnnotation
{

	public boolean isDistinguished();

	/**
	 * Never null in VariableImpl, whose constructor rejects a null id.
	 */
	public Object getId();

	public String getName();

	public void setName(String name);

	public String getPos();

	public void setPos(String pos);
	
	/**
	 * VariableImpl returns a new object, not this one.
	 */
	public Variable copy();
	
}

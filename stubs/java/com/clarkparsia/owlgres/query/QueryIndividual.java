/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * An individual position of a query atom: a variable or a named individual.
 */
public interface QueryIndividual
{
	public void accept(QueryIndividualVisitor v);
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * An atom of a conjunctive query.
 */
public interface QueryAtom
{
	public void accept(QueryAtomVisitor v);
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * A literal position of a query atom: a variable or a literal.
 */
public interface QueryLiteral
{
	public void accept(QueryLiteralVisitor v);
}

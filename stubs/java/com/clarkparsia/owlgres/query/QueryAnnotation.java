/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * The value position of an annotation atom: a variable, an individual or a literal.
 */
public interface QueryAnnotation
{
	public void accept(QueryAnnotationVisitor v);
}

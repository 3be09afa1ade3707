/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryAnnotation;
import com.clarkparsia.owlgres.query.QueryAnnotationVisitor;

/**
 * A literal as the value of an annotation.
 */
public class DLLAnnotationLiteral implements QueryAnnotation
{
	private DLLLiteral literal;

	public DLLAnnotationLiteral(DLLLiteral literal)
	{
		this.literal = literal;
	}

	public DLLLiteral getLiteral()
	{
		return literal;
	}

	public void accept(QueryAnnotationVisitor v)
	{
		v.visit(this);
	}
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryAnnotation;
import com.clarkparsia.owlgres.query.QueryAnnotationVisitor;

/**
 * An individual as the value of an annotation.
 */
public class DLLAnnotationIndividual implements QueryAnnotation
{
	private DLLIndividual individual;

	public DLLAnnotationIndividual(DLLIndividual individual)
	{
		this.individual = individual;
	}

	public DLLIndividual getIndividual()
	{
		return individual;
	}

	public void accept(QueryAnnotationVisitor v)
	{
		v.visit(this);
	}
}

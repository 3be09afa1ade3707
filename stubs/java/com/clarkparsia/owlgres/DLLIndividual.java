/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryIndividual;
import com.clarkparsia.owlgres.query.QueryIndividualVisitor;

/**
 * A named individual; toString gives the name kept in individual_name.
 */
public class DLLIndividual implements QueryIndividual
{
	private String name;

	public DLLIndividual(String name)
	{
		this.name = name;
	}

	public void accept(QueryIndividualVisitor v)
	{
		v.visit(this);
	}

	@Override
	public String toString()
	{
		return name;
	}
}

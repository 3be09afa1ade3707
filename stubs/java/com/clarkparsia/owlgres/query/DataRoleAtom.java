/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.role.DLLDataRole;

/**
 * A data role atom D(i, v).
 */
public class DataRoleAtom implements QueryAtom
{
	private DLLDataRole role;
	private QueryIndividual individual;
	private QueryLiteral value;

	public DataRoleAtom(DLLDataRole role, QueryIndividual individual, QueryLiteral value)
	{
		this.role = role;
		this.individual = individual;
		this.value = value;
	}

	public DLLDataRole getRole()
	{
		return role;
	}

	public QueryIndividual getIndividual()
	{
		return individual;
	}

	public QueryLiteral getValue()
	{
		return value;
	}

	public void accept(QueryAtomVisitor v)
	{
		v.visit(this);
	}
}

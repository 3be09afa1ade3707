/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.role.DLLBasicObjectRole;

/**
 * An object role atom R(s, o).
 */
public class ObjectRoleAtom implements QueryAtom
{
	private DLLBasicObjectRole role;
	private QueryIndividual subject;
	private QueryIndividual object;

	public ObjectRoleAtom(DLLBasicObjectRole role, QueryIndividual subject, QueryIndividual object)
	{
		this.role = role;
		this.subject = subject;
		this.object = object;
	}

	public DLLBasicObjectRole getRole()
	{
		return role;
	}

	public QueryIndividual getSubject()
	{
		return subject;
	}

	public QueryIndividual getObject()
	{
		return object;
	}

	public void accept(QueryAtomVisitor v)
	{
		v.visit(this);
	}
}

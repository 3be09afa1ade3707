/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.role.DLLAnnotationRoleBase;

/**
 * An annotation atom P(s, o), whose value is either an individual (object) or a literal (constant).
 */
public class AnnotationRoleAtom implements QueryAtom
{
	private DLLAnnotationRoleBase role;
	private QueryIndividual subject;
	private QueryAnnotation object;
	private boolean isObject;

	public AnnotationRoleAtom(DLLAnnotationRoleBase role, QueryIndividual subject, QueryAnnotation object, boolean isObject)
	{
		this.role = role;
		this.subject = subject;
		this.object = object;
		this.isObject = isObject;
	}

	public DLLAnnotationRoleBase getRole()
	{
		return role;
	}

	public QueryIndividual getSubject()
	{
		return subject;
	}

	public QueryAnnotation getObject()
	{
		return object;
	}

	public boolean isObject()
	{
		return isObject;
	}

	public boolean isConstant()
	{
		return !isObject;
	}

	public void accept(QueryAtomVisitor v)
	{
		v.visit(this);
	}
}

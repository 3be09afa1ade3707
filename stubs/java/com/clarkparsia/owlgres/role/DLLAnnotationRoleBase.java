/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.role;

import com.clarkparsia.owlgres.DLLNamedEntity;

/**
 * Base of annotation roles.
 */
public abstract class DLLAnnotationRoleBase extends DLLNamedEntity
{
	protected DLLAnnotationRoleBase(String name)
	{
		super(name);
	}
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.role;

/**
 * A named annotation role.
 */
public class DLLAnnotationRole extends DLLAnnotationRoleBase
{
	public DLLAnnotationRole(String name)
	{
		super(name);
	}
}

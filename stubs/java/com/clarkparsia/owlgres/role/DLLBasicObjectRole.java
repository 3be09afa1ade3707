/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.role;

import com.clarkparsia.owlgres.DLLNamedEntity;

/**
 * A named object role.
 */
public class DLLBasicObjectRole extends DLLNamedEntity
{
	public DLLBasicObjectRole(String name)
	{
		super(name);
	}
}

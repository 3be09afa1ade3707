/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.role;

import com.clarkparsia.owlgres.DLLNamedEntity;

/**
 * A named data role.
 */
public class DLLDataRole extends DLLNamedEntity
{
	public DLLDataRole(String name)
	{
		super(name);
	}
}

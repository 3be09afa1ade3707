/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.concept;

import com.clarkparsia.owlgres.DLLNamedEntity;

/**
 * An atomic (named) concept.
 */
public class DLLAtomic extends DLLNamedEntity implements DLLBasicConcept
{
	public DLLAtomic(String name)
	{
		super(name);
	}
}

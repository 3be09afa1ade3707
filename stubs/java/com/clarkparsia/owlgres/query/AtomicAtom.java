/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.concept.DLLBasicConcept;

/**
 * A concept atom C(i).
 */
public class AtomicAtom implements QueryAtom
{
	private DLLBasicConcept atomic;
	private QueryIndividual individual;

	public AtomicAtom(DLLBasicConcept atomic, QueryIndividual individual)
	{
		this.atomic = atomic;
		this.individual = individual;
	}

	public DLLBasicConcept getAtomic()
	{
		return atomic;
	}

	public QueryIndividual getIndividual()
	{
		return individual;
	}

	public void accept(QueryAtomVisitor v)
	{
		v.visit(this);
	}
}

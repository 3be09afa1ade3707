/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * The negation of an atom.
 */
public class NegatedAtom implements QueryAtom
{
	private QueryAtom atom;

	public NegatedAtom(QueryAtom atom)
	{
		this.atom = atom;
	}

	public void accept(QueryAtomVisitor v)
	{
		v.visit(this);
	}
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

public interface QueryAtomVisitor
{
	public void visit(AtomicAtom a);

	public void visit(ObjectRoleAtom a);

	public void visit(DataRoleAtom a);

	public void visit(AnnotationRoleAtom a);

	public void visit(NegatedAtom a);
}

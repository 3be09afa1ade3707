/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.DLLIndividual;

public interface QueryIndividualVisitor
{
	public void visit(Variable v);

	public void visit(DLLIndividual i);
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.DLLAnnotationIndividual;
import com.clarkparsia.owlgres.DLLAnnotationLiteral;

public interface QueryAnnotationVisitor
{
	public void visit(DLLAnnotationIndividual i);

	public void visit(DLLAnnotationLiteral l);

	public void visit(Variable v);
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import com.clarkparsia.owlgres.DLLLiteral;
import com.clarkparsia.owlgres.DLLPlainLiteral;
import com.clarkparsia.owlgres.DLLTypedLiteral;

public interface QueryLiteralVisitor
{
	public void visit(DLLLiteral l);

	public void visit(DLLPlainLiteral l);

	public void visit(DLLTypedLiteral l);

	public void visit(Variable v);
}

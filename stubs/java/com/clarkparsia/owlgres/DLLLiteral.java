/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryLiteral;

/**
 * A literal value.
 */
public abstract class DLLLiteral implements QueryLiteral
{
	private String value;

	protected DLLLiteral(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}

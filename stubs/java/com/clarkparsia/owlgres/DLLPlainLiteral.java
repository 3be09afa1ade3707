/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryLiteralVisitor;

/**
 * A literal without datatype; the language is "" when it has none.
 */
public class DLLPlainLiteral extends DLLLiteral
{
	private String language;

	public DLLPlainLiteral(String value, String language)
	{
		super(value);
		this.language = language;
	}

	public String getLanguage()
	{
		return language;
	}

	public void accept(QueryLiteralVisitor v)
	{
		v.visit(this);
	}
}

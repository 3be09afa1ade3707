/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.query.QueryLiteralVisitor;

import java.net.URI;

/**
 * A literal with a datatype.
 */
public class DLLTypedLiteral extends DLLLiteral
{
	/**
	 * The datatype of a typed literal.
	 */
	public static class Datatype
	{
		private URI uri;

		public Datatype(URI uri)
		{
			this.uri = uri;
		}

		public URI getURI()
		{
			return uri;
		}
	}

	private Datatype datatype;

	public DLLTypedLiteral(String value, URI datatype)
	{
		super(value);
		this.datatype = new Datatype(datatype);
	}

	public Datatype getDatatype()
	{
		return datatype;
	}

	public void accept(QueryLiteralVisitor v)
	{
		v.visit(this);
	}
}

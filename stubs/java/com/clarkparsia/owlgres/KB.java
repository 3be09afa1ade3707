/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

import com.clarkparsia.owlgres.tbox.TBox;

/**
 * The knowledge base of a store.
 */
public class KB
{
	private TBox tbox;

	public KB(TBox tbox)
	{
		this.tbox = tbox;
	}

	public TBox getTBox()
	{
		return tbox;
	}
}

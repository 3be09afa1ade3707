/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store;

import com.clarkparsia.owlgres.KB;

/**
 * An ontology store: a TBox and an ABox kept in database tables.
 */
public interface Store
{
	public KB getKB();
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store.formatter.impl;

import com.clarkparsia.owlgres.store.StoreFormatter;
import com.clarkparsia.owlgres.store.connection.StoreConnection;

/**
 * The formatter of a store connection; no caller in this project uses any of its members.
 */
public class StoreFormatterImpl implements StoreFormatter
{
	public StoreFormatterImpl(StoreConnection connection)
	{
	}
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store;

/**
 * The kinds of database a store can live in.
 */
public enum DatabaseType
{
	POSTGRESQL
}

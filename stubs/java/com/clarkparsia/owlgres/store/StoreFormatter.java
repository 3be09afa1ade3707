/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store;

/**
 * Formats a store on its connection; no caller in this project uses any of its members.
 */
public interface StoreFormatter
{
}

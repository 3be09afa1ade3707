/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store.impl;

/**
 * Processes ABox additions of a store connection; no caller in this project uses any of its members.
 */
public class ABoxAdditionProcessor
{
}

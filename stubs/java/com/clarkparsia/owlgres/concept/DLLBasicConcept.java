/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.concept;

/**
 * A concept that a concept atom can name; here only atomic concepts.
 */
public interface DLLBasicConcept
{
}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conjunction of atoms with its result variables.
 */
public class ConjunctiveQuery
{
	private List<QueryAtom> atoms;
	private List<Variable> resultVars;
	private Map<Variable, Integer> occurrences = new HashMap<Variable, Integer>();

	public ConjunctiveQuery(List<QueryAtom> atoms, Collection<Variable> resultVars)
	{
		this.atoms = atoms;
		this.resultVars = new ArrayList<Variable>(resultVars);
		for (QueryAtom a : atoms) {
			if (a instanceof AtomicAtom) {
				count(((AtomicAtom) a).getIndividual());
			} else if (a instanceof ObjectRoleAtom) {
				count(((ObjectRoleAtom) a).getSubject());
				count(((ObjectRoleAtom) a).getObject());
			} else if (a instanceof DataRoleAtom) {
				count(((DataRoleAtom) a).getIndividual());
				count(((DataRoleAtom) a).getValue());
			} else if (a instanceof AnnotationRoleAtom) {
				count(((AnnotationRoleAtom) a).getSubject());
				count(((AnnotationRoleAtom) a).getObject());
			}
		}
	}

	private void count(Object term)
	{
		if (term instanceof Variable)
			occurrences.merge((Variable) term, 1, Integer::sum);
	}

	public List<QueryAtom> getAtoms()
	{
		return atoms;
	}

	public List<Variable> getResultVars()
	{
		return resultVars;
	}

	/**
	 * A variable is bound when it is a result variable or occurs more than once in the atoms.
	 */
	public boolean isBound(Variable v)
	{
		return resultVars.contains(v) || occurrences.getOrDefault(v, 0) > 1;
	}
}

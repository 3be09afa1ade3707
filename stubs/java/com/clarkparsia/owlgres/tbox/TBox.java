/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.tbox;

import com.clarkparsia.owlgres.DLLNamedEntity;
import com.clarkparsia.owlgres.concept.DLLAtomic;
import com.clarkparsia.owlgres.query.AtomicAtom;
import com.clarkparsia.owlgres.query.ConjunctiveQuery;
import com.clarkparsia.owlgres.query.DataRoleAtom;
import com.clarkparsia.owlgres.query.ObjectRoleAtom;
import com.clarkparsia.owlgres.query.QueryAtom;
import com.clarkparsia.owlgres.query.QueryIndividual;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.query.VariableImpl;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DL-Lite TBox: named concepts and roles with the inclusions A <= B, some R <= A (domain),
 * some inv(R) <= A (range) and R <= S, and the reformulation of conjunctive queries against them.
 */
public class TBox
{
	private Map<String, DLLAtomic> concepts = new HashMap<String, DLLAtomic>();
	private Map<String, DLLBasicObjectRole> objectRoles = new HashMap<String, DLLBasicObjectRole>();
	private Map<String, DLLDataRole> dataRoles = new HashMap<String, DLLDataRole>();

	/** concept or role -> its direct subconcepts or sub-roles */
	private Map<DLLNamedEntity, Set<DLLNamedEntity>> below = new HashMap<DLLNamedEntity, Set<DLLNamedEntity>>();
	/** concept -> the roles whose domain it is */
	private Map<DLLNamedEntity, Set<DLLNamedEntity>> domainOf = new HashMap<DLLNamedEntity, Set<DLLNamedEntity>>();
	/** concept -> the object roles whose range it is */
	private Map<DLLNamedEntity, Set<DLLNamedEntity>> rangeOf = new HashMap<DLLNamedEntity, Set<DLLNamedEntity>>();

	private StatisticsHandler statisticsHandler;
	private int freshCount = 0;

	public TBox(StatisticsHandler statisticsHandler)
	{
		this.statisticsHandler = statisticsHandler;
	}

	public StatisticsHandler getStatisticsHandler()
	{
		return statisticsHandler;
	}

	public void add(DLLNamedEntity entity)
	{
		if (entity instanceof DLLAtomic)
			concepts.put(entity.getName(), (DLLAtomic) entity);
		else if (entity instanceof DLLBasicObjectRole)
			objectRoles.put(entity.getName(), (DLLBasicObjectRole) entity);
		else if (entity instanceof DLLDataRole)
			dataRoles.put(entity.getName(), (DLLDataRole) entity);
	}

	/**
	 * kind "C": concept sub <= sup; "E": sub is a role with domain sup; "I": sub is an object role
	 * with range sup.
	 */
	public void addConceptInclusion(DLLNamedEntity sub, String kind, DLLNamedEntity sup)
	{
		Map<DLLNamedEntity, Set<DLLNamedEntity>> map = kind.equals("C") ? below : kind.equals("E") ? domainOf : rangeOf;
		map.computeIfAbsent(sup, k -> new LinkedHashSet<DLLNamedEntity>()).add(sub);
	}

	public void addRoleInclusion(DLLNamedEntity sub, DLLNamedEntity sup)
	{
		below.computeIfAbsent(sup, k -> new LinkedHashSet<DLLNamedEntity>()).add(sub);
	}

	/** The concept of that name, or null. */
	public DLLAtomic getConcept(String name)
	{
		return concepts.get(name);
	}

	/** The object role of that name, or null. */
	public DLLBasicObjectRole getObjectRole(String name)
	{
		return objectRoles.get(name);
	}

	/** The data role of that name, or null. */
	public DLLDataRole getDataRole(String name)
	{
		return dataRoles.get(name);
	}

	/**
	 * The union of conjunctive queries whose answers are the certain answers of q: every atom is
	 * replaced in turn by each atom that implies it, and the alternatives of all atoms are combined.
	 * The queries share q's atoms' variables and its result variables.
	 */
	public Set<ConjunctiveQuery> reformulate(ConjunctiveQuery q)
	{
		List<List<QueryAtom>> alternatives = new ArrayList<List<QueryAtom>>();
		for (QueryAtom a : q.getAtoms()) {
			alternatives.add(alternatives(a));
		}
		Set<ConjunctiveQuery> queries = new LinkedHashSet<ConjunctiveQuery>();
		combine(alternatives, 0, new ArrayList<QueryAtom>(), q.getResultVars(), queries);
		return queries;
	}

	private void combine(List<List<QueryAtom>> alternatives, int i, List<QueryAtom> atoms, List<Variable> resultVars,
			Set<ConjunctiveQuery> queries)
	{
		if (i == alternatives.size()) {
			queries.add(new ConjunctiveQuery(new ArrayList<QueryAtom>(atoms), resultVars));
			return;
		}
		for (QueryAtom a : alternatives.get(i)) {
			atoms.add(a);
			combine(alternatives, i + 1, atoms, resultVars, queries);
			atoms.remove(atoms.size() - 1);
		}
	}

	/**
	 * A(t) holds through B(t) for each B <=* A, through R(t, _) for each role R <=* S with some S <= B,
	 * and through R(_, t) for each R <=* S with some inv(S) <= B; a role atom holds through each sub-role.
	 */
	private List<QueryAtom> alternatives(QueryAtom a)
	{
		List<QueryAtom> ret = new ArrayList<QueryAtom>();
		if (a instanceof AtomicAtom) {
			QueryIndividual t = ((AtomicAtom) a).getIndividual();
			Set<DLLNamedEntity> domainRoles = new LinkedHashSet<DLLNamedEntity>();
			Set<DLLNamedEntity> rangeRoles = new LinkedHashSet<DLLNamedEntity>();
			for (DLLNamedEntity b : closure((DLLNamedEntity) ((AtomicAtom) a).getAtomic())) {
				ret.add(new AtomicAtom((DLLAtomic) b, t));
				for (DLLNamedEntity r : domainOf.getOrDefault(b, Collections.<DLLNamedEntity>emptySet()))
					domainRoles.addAll(closure(r));
				for (DLLNamedEntity r : rangeOf.getOrDefault(b, Collections.<DLLNamedEntity>emptySet()))
					rangeRoles.addAll(closure(r));
			}
			for (DLLNamedEntity r : domainRoles) {
				if (r instanceof DLLBasicObjectRole)
					ret.add(new ObjectRoleAtom((DLLBasicObjectRole) r, t, fresh()));
				else
					ret.add(new DataRoleAtom((DLLDataRole) r, t, fresh()));
			}
			for (DLLNamedEntity r : rangeRoles) {
				ret.add(new ObjectRoleAtom((DLLBasicObjectRole) r, fresh(), t));
			}
		} else if (a instanceof ObjectRoleAtom) {
			ObjectRoleAtom o = (ObjectRoleAtom) a;
			for (DLLNamedEntity r : closure(o.getRole()))
				ret.add(new ObjectRoleAtom((DLLBasicObjectRole) r, o.getSubject(), o.getObject()));
		} else if (a instanceof DataRoleAtom) {
			DataRoleAtom d = (DataRoleAtom) a;
			for (DLLNamedEntity r : closure(d.getRole()))
				ret.add(new DataRoleAtom((DLLDataRole) r, d.getIndividual(), d.getValue()));
		} else {
			ret.add(a);
		}
		return ret;
	}

	/** The entity and everything below it, transitively. */
	private Set<DLLNamedEntity> closure(DLLNamedEntity e)
	{
		Set<DLLNamedEntity> seen = new LinkedHashSet<DLLNamedEntity>();
		Deque<DLLNamedEntity> todo = new ArrayDeque<DLLNamedEntity>();
		todo.add(e);
		while (!todo.isEmpty()) {
			DLLNamedEntity next = todo.poll();
			if (seen.add(next))
				todo.addAll(below.getOrDefault(next, Collections.<DLLNamedEntity>emptySet()));
		}
		return seen;
	}

	/** A variable that occurs once; its id cannot be a SPARQL variable name. */
	private Variable fresh()
	{
		return new VariableImpl("fresh#" + (++freshCount), false);
	}
}

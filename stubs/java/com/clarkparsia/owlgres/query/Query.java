/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A parsed query: the conjunctive query, its SPARQL solution modifiers (limit and offset -1 when
 * absent) and, once reformulated against the TBox, the union of conjunctive queries to answer.
 */
public class Query
{
	private ConjunctiveQuery query;
	private Set<ConjunctiveQuery> reformulatedQueries;
	private boolean distinct;
	private long limit;
	private long offset;
	private List<OrderCondition> orderBy;

	public Query(ConjunctiveQuery query, boolean distinct, long limit, long offset, List<OrderCondition> orderBy)
	{
		this.query = query;
		this.distinct = distinct;
		this.limit = limit;
		this.offset = offset;
		this.orderBy = orderBy;
	}

	public ConjunctiveQuery getQuery()
	{
		return query;
	}

	public Set<ConjunctiveQuery> getReformulatedQueries()
	{
		return reformulatedQueries;
	}

	public void setReformulatedQueries(Set<ConjunctiveQuery> reformulatedQueries)
	{
		this.reformulatedQueries = reformulatedQueries;
	}

	/**
	 * Annotation atoms are not parsed here, so there are never any.
	 */
	public Set<ConjunctiveQuery> getConstantAnnotationRoleAtoms()
	{
		return Collections.emptySet();
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public long getLimit()
	{
		return limit;
	}

	public long getOffset()
	{
		return offset;
	}

	public List<OrderCondition> getOrderBy()
	{
		return orderBy;
	}
}

/*
 * Builds SQL for a query as SQLQueryBuilder does, but reads individuals from canonical columns. It
 * swaps the column suffixes for canonical_ variants in both the outer builder and each
 * per-conjunct builder. init turns every conjunctive query in queries into one SQL string and
 * gathers individual name attributes and variable mappings from each. It also queues one builder
 * per constant annotation role atom in unionSql.
 */
package com.clarkparsia.owlgres.store.connection.impl;

import com.clarkparsia.owlgres.query.ConjunctiveQuery;
import com.clarkparsia.owlgres.query.Query;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.store.Store;

import java.util.Collection;
import java.util.Set;

/**
 * Query builder that works on the canonical individual columns.
 */
public class SQLQueryBuilderSameAs extends SQLQueryBuilder
{
	public SQLQueryBuilderSameAs(final Query query, final Collection<Variable> resultVars, Store store)
	{
		super(query, resultVars, store);
		INDIVIDUAL_ID = ".canonical_id";
	}

	@Override
	protected void init()
	{
		for (final ConjunctiveQuery q : queries) {
			// Conjunct SQL is always built as distinct here, while the annotation builders below
			// take the inherited distinct flag.
			final SQLSingleQueryBuilder builder = new SQLSingleQueryBuilderSameAs(q, resultVars, true);
			sql.add(builder.getSQL());
			individualNameAttributes.addAll(builder.getIndividualNameAttributes());
			varToSqlVar.addAll(builder.getVariableMap());
		}

		final Set<ConjunctiveQuery> constantAnnotationRoleAtoms = query.getConstantAnnotationRoleAtoms();
		for (final ConjunctiveQuery q : constantAnnotationRoleAtoms) {
			unionSql.add(new SQLSingleQueryBuilderSameAs(q, resultVars, distinct));
		}
	}

	protected class SQLSingleQueryBuilderSameAs extends SQLSingleQueryBuilder
	{
		private SQLSingleQueryBuilderSameAs(final ConjunctiveQuery query, Collection<Variable> resultVars, boolean distinct)
		{
			super(query, resultVars, distinct);

			// These suffixes are set after the superclass constructor returns, so they are in
			// effect when init calls getSQL on the builder.
			INDIVIDUAL = ".canonical_individual";
			INDIVIDUAL_ID = ".canonical_id";

			INDIVIDUAL_A = ".canonical_a";
			INDIVIDUAL_B = ".canonical_b";
		}
	}

}

/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * The rows of an executed query, read by variable.
 */
public class QueryResultSet
{
	private ResultSet resultSet;
	private Map<Variable, String> variableMap;

	public QueryResultSet(ResultSet resultSet, Map<Variable, String> variableMap, Set<Variable> individualNameAttributes)
	{
		this.resultSet = resultSet;
		this.variableMap = variableMap;
	}

	public boolean next()
	{
		try {
			return resultSet.next();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The value of a result variable in the current row: an individual's name or a literal value.
	 */
	public String getString(Variable v)
	{
		try {
			return resultSet.getString(variableMap.get(v));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes the rows and the statement that produced them.
	 */
	public void close()
	{
		try {
			resultSet.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

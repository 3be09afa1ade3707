/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.query;

/**
 * One ORDER BY key: a variable and "ASC" or "DESC".
 */
public class OrderCondition
{
	private Variable variable;
	private String direction;

	public OrderCondition(Variable variable, String direction)
	{
		this.variable = variable;
		this.direction = direction;
	}

	public Variable getVariable()
	{
		return variable;
	}

	public String getDirection()
	{
		return direction;
	}
}

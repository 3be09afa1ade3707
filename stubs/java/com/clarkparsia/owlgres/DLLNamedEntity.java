/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres;

/**
 * A named TBox entity (concept or role); its name is the local name kept in tbox_name.
 */
public abstract class DLLNamedEntity
{
	private String name;

	protected DLLNamedEntity(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass() && name.equals(((DLLNamedEntity) obj).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}

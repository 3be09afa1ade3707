/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store.impl;

import com.clarkparsia.owlgres.concept.DLLBasicConcept;
import com.clarkparsia.owlgres.role.DLLAnnotationRoleBase;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;

/**
 * Gives the tbox_name id of a concept or role of a store.
 */
public class InclusionIdConverter
{
	private StoreBase store;

	public InclusionIdConverter(StoreBase store)
	{
		this.store = store;
	}

	public Integer getId(DLLBasicConcept c)
	{
		return store.getAtomicIds().get(c);
	}

	public Integer getId(DLLBasicObjectRole r)
	{
		return store.getObjectRoleIds().get(r);
	}

	public Integer getId(DLLDataRole r)
	{
		return store.getDataRoleIds().get(r);
	}

	public Integer getId(DLLAnnotationRoleBase r)
	{
		return store.getAnnotationRoleIds().get(r);
	}
}

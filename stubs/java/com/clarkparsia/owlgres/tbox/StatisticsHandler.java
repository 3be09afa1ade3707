/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.tbox;

import com.clarkparsia.owlgres.DLLNamedEntity;
import com.clarkparsia.owlgres.concept.DLLAtomic;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;
import com.clarkparsia.owlgres.store.connection.StoreConnection;
import com.clarkparsia.owlgres.store.impl.StoreBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The named entities of a store's TBox and, as each one's selectivity, the number of ABox
 * assertions that use it, counted on the store's connection when asked.
 */
public class StatisticsHandler
{
	private StoreConnection connection;
	private StoreBase store;

	public StatisticsHandler(StoreConnection connection, StoreBase store)
	{
		this.connection = connection;
		this.store = store;
	}

	public Iterator<DLLNamedEntity> entities()
	{
		List<DLLNamedEntity> entities = new ArrayList<DLLNamedEntity>();
		entities.addAll(store.getAtomicIds().keySet());
		entities.addAll(store.getObjectRoleIds().keySet());
		entities.addAll(store.getDataRoleIds().keySet());
		entities.addAll(store.getAnnotationRoleIds().keySet());
		return entities.iterator();
	}

	public int selectivity(DLLNamedEntity entity)
	{
		if (entity instanceof DLLAtomic)
			return count("SELECT count(*) FROM concept_assertion WHERE concept = ?", store.getAtomicIds().get(entity));
		if (entity instanceof DLLBasicObjectRole)
			return count("SELECT count(*) FROM object_role_assertion WHERE object_role = ?", store.getObjectRoleIds().get(entity));
		if (entity instanceof DLLDataRole)
			return count("SELECT count(*) FROM data_role_assertion WHERE data_role = ?", store.getDataRoleIds().get(entity));
		Integer id = store.getAnnotationRoleIds().get(entity);
		return count("SELECT count(*) FROM annotation_to_resource WHERE annotation_role = ?", id)
				+ count("SELECT count(*) FROM annotation_to_literal WHERE annotation_role = ?", id);
	}

	private int count(String sql, Integer id)
	{
		try {
			PreparedStatement stmt = connection.prepareStatement(sql);
			stmt.setInt(1, id);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			int count = rs.getInt(1);
			stmt.close();
			return count;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

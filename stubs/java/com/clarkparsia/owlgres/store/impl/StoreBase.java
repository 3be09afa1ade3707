/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store.impl;

import com.clarkparsia.owlgres.DLLNamedEntity;
import com.clarkparsia.owlgres.KB;
import com.clarkparsia.owlgres.concept.DLLAtomic;
import com.clarkparsia.owlgres.role.DLLAnnotationRole;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;
import com.clarkparsia.owlgres.store.Store;
import com.clarkparsia.owlgres.store.connection.StoreConnection;
import com.clarkparsia.owlgres.tbox.StatisticsHandler;
import com.clarkparsia.owlgres.tbox.TBox;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A store whose TBox is read from the tables tbox_name and tbox_*_inclusion of the connection
 * (in the schema its search_path names).
 */
public class StoreBase implements Store
{
	private Map<DLLAtomic, Integer> atomicIds = new HashMap<DLLAtomic, Integer>();
	private Map<DLLBasicObjectRole, Integer> objectRoleIds = new HashMap<DLLBasicObjectRole, Integer>();
	private Map<DLLDataRole, Integer> dataRoleIds = new HashMap<DLLDataRole, Integer>();
	private Map<DLLAnnotationRole, Integer> annotationRoleIds = new HashMap<DLLAnnotationRole, Integer>();
	private KB kb;

	public StoreBase(StoreConnection connection)
	{
		TBox tbox = new TBox(new StatisticsHandler(connection, this));
		Map<Integer, DLLNamedEntity> byId = new HashMap<Integer, DLLNamedEntity>();
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id, name, kind FROM tbox_name");
			while (rs.next()) {
				Integer id = rs.getInt(1);
				String name = rs.getString(2);
				String kind = rs.getString(3);
				DLLNamedEntity entity;
				if (kind.equals("C")) {
					DLLAtomic c = new DLLAtomic(name);
					atomicIds.put(c, id);
					entity = c;
				} else if (kind.equals("O")) {
					DLLBasicObjectRole r = new DLLBasicObjectRole(name);
					objectRoleIds.put(r, id);
					entity = r;
				} else if (kind.equals("D")) {
					DLLDataRole r = new DLLDataRole(name);
					dataRoleIds.put(r, id);
					entity = r;
				} else if (kind.equals("A")) {
					DLLAnnotationRole r = new DLLAnnotationRole(name);
					annotationRoleIds.put(r, id);
					entity = r;
				} else {
					throw new RuntimeException("Unknown kind " + kind + " of tbox_name " + name);
				}
				byId.put(id, entity);
				tbox.add(entity);
			}
			rs.close();

			rs = stmt.executeQuery("SELECT sub, sub_kind, sup FROM tbox_concept_inclusion");
			while (rs.next()) {
				tbox.addConceptInclusion(byId.get(rs.getInt(1)), rs.getString(2), byId.get(rs.getInt(3)));
			}
			rs.close();

			rs = stmt.executeQuery("SELECT sub, sup FROM tbox_object_role_inclusion UNION ALL SELECT sub, sup FROM tbox_data_role_inclusion");
			while (rs.next()) {
				tbox.addRoleInclusion(byId.get(rs.getInt(1)), byId.get(rs.getInt(2)));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		kb = new KB(tbox);
	}

	public KB getKB()
	{
		return kb;
	}

	public Map<DLLAtomic, Integer> getAtomicIds()
	{
		return atomicIds;
	}

	public Map<DLLBasicObjectRole, Integer> getObjectRoleIds()
	{
		return objectRoleIds;
	}

	public Map<DLLDataRole, Integer> getDataRoleIds()
	{
		return dataRoleIds;
	}

	public Map<DLLAnnotationRole, Integer> getAnnotationRoleIds()
	{
		return annotationRoleIds;
	}
}

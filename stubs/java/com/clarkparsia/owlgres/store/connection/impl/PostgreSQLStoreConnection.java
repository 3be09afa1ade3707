/*
 * Stands in for the part of the owlgres ontology-store library that this project lacks.
 */
package com.clarkparsia.owlgres.store.connection.impl;

import com.clarkparsia.owlgres.store.DatabaseType;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A store connection to a PostgreSQL database; the store's tables are those of the schema that
 * the connection's search_path names.
 */
public class PostgreSQLStoreConnection extends StoreConnectionBase
{
	public PostgreSQLStoreConnection(String host, String db, String user, String password)
	{
		super(host, db, user, password);
	}

	public void connect()
	{
		try {
			connection = DriverManager.getConnection(getUrl(), user, password);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String getUrl()
	{
		return "jdbc:postgresql://" + host + "/" + db;
	}

	public String getDriverClassName()
	{
		return "org.postgresql.Driver";
	}

	public DatabaseType getDatabaseType()
	{
		return DatabaseType.POSTGRESQL;
	}

	public void createTBoxRelations()
	{
		execute("CREATE TABLE tbox_name (id integer PRIMARY KEY, name varchar(255) NOT NULL, kind char(1) NOT NULL, frequency integer NOT NULL DEFAULT 0)");
		execute("CREATE TABLE tbox_concept_inclusion (sub integer NOT NULL, sub_kind char(1) NOT NULL, sup integer NOT NULL)");
		execute("CREATE TABLE tbox_object_role_inclusion (sub integer NOT NULL, sup integer NOT NULL)");
		execute("CREATE TABLE tbox_data_role_inclusion (sub integer NOT NULL, sup integer NOT NULL)");
	}

	public void createABoxRelations()
	{
		execute("CREATE TABLE individual_name (id integer PRIMARY KEY, name varchar(255) NOT NULL)");
		execute("CREATE TABLE concept_assertion (individual integer NOT NULL, concept integer NOT NULL)");
		execute("CREATE TABLE object_role_assertion (a integer NOT NULL, object_role integer NOT NULL, b integer NOT NULL)");
		execute("CREATE TABLE data_role_assertion (individual integer NOT NULL, data_role integer NOT NULL, value text, datatype varchar(255), language varchar(32))");
		execute("CREATE TABLE annotation_to_resource (a integer NOT NULL, annotation_role integer NOT NULL, b integer NOT NULL)");
		execute("CREATE TABLE annotation_to_literal (individual integer NOT NULL, annotation_role integer NOT NULL, value text, datatype varchar(255), language varchar(32))");
	}

	public int addConceptAssertion(Integer individ, Integer concept)
	{
		return update("INSERT INTO concept_assertion (individual, concept) VALUES (?, ?)", individ, concept);
	}

	public int addObjectRoleAssertion(Integer from, Integer role, Integer to)
	{
		return update("INSERT INTO object_role_assertion (a, object_role, b) VALUES (?, ?, ?)", from, role, to);
	}

	public int addDataRoleAssertion(Integer from, Integer role, String value, String datatype, String language)
	{
		return update("INSERT INTO data_role_assertion (individual, data_role, value, datatype, language) VALUES (?, ?, ?, ?, ?)",
				from, role, value, datatype, language);
	}

	public int addObjectAnnotationAssertion(Integer from, Integer role, Integer to)
	{
		return update("INSERT INTO annotation_to_resource (a, annotation_role, b) VALUES (?, ?, ?)", from, role, to);
	}

	/**
	 * languageOrDatatype goes to the datatype column when valueType is "datatype", else to the
	 * language column.
	 */
	public int addConstantAnnotationAssertion(Integer from, Integer role, String value, String languageOrDatatype,
			String valueType)
	{
		boolean typed = "datatype".equals(valueType);
		return update("INSERT INTO annotation_to_literal (individual, annotation_role, value, datatype, language) VALUES (?, ?, ?, ?, ?)",
				from, role, value, typed ? languageOrDatatype : null, typed ? null : languageOrDatatype);
	}

	private int update(String sql, Object... params)
	{
		try {
			PreparedStatement stmt = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			int count = stmt.executeUpdate();
			stmt.close();
			return count;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Declares the operations a store uses against its relational database. These cover connecting and
 * exposing the JDBC connection and its settings, running raw SQL, creating and clearing TBox and
 * ABox tables, and inserting assertions. They also cover grouping work into transactions and
 * turning queries into SQL, either to run or to return as text. StoreConnectionBase implements the
 * shared part on top of a JDBC Connection held in a field that its own constructor leaves unset.
 */
package com.clarkparsia.owlgres.store.connection;

import com.clarkparsia.owlgres.query.Query;
import com.clarkparsia.owlgres.query.QueryResultSet;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.store.DatabaseType;
import com.clarkparsia.owlgres.store.Store;
import com.clarkparsia.owlgres.store.StoreFormatter;
import com.clarkparsia.owlgres.store.connection.impl.SQLQueryBuilder;
import com.clarkparsia.owlgres.store.impl.ABoxAdditionProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;

/**
 * A connection to a store. Abstracts which DB to which the store is connected.
 */
public interface StoreConnection
{
	public void connect();

	public Connection getSQLConnection();

	public DatabaseType getDatabaseType();

	public String getUrl();

	public String getHost();

	public String getDb();

	public String getUser();

	public String getPassword();

	public String getDriverClassName();

	public StoreFormatter getStoreFormatter();

	public ABoxAdditionProcessor getABoxAdditionProcessor();

	/**
	 * Both query and queryRewrite in StoreConnectionBase obtain their builder here, so an override
	 * changes the SQL used by both.
	 */
	public SQLQueryBuilder getSQLQueryBuilder(Query query, Collection<Variable> resultVars, Store store);

	public void execute(String sql);

	public PreparedStatement prepareStatement(String sql);
	
	public Statement createStatement();

	/**
	 * In StoreConnectionBase this empties the ABox tables and then the TBox tables.
	 */
	public void clear();

	public void clearTBox();

	public void clearABox();

	public long sizeABox();

	public void close();

	public void dropIfExists(String tablename);

	public void createTBoxRelations();

	public void createABoxRelations();

	public int addConceptAssertion(Integer individ, Integer concept);

	public int addObjectRoleAssertion(Integer from, Integer role, Integer to);

	public int addDataRoleAssertion(Integer from, Integer role, String value, String datatype, String language);

	public int addObjectAnnotationAssertion(Integer from, Integer role, Integer to);

	public int addConstantAnnotationAssertion(Integer from, Integer role, String value, String languageOrDatatype,
			String valueType);

	/**
	 * In StoreConnectionBase this only switches auto-commit off; endTransaction commits and
	 * rollbackTransaction rolls back, and neither switches it on again.
	 */
	public void beginTransaction();

	public void endTransaction();

	public void rollbackTransaction();

	public QueryResultSet query(Query query, Collection<Variable> resultVars, Store store, boolean includeids);

	public String queryRewrite(Query query, Collection<Variable> resultVars, Store store, boolean includeids);

	public void updateStatistics(Store store);
}

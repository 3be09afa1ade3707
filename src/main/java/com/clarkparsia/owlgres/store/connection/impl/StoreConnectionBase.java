/*
 * Implements the database-independent part of a store connection on JDBC, leaving connect, URL,
 * database type, driver, table creation and assertion inserts to subclasses. The methods that run
 * SQL all use the shared connection field, which nothing in this class assigns, and mostly turn
 * SQLException into an unchecked RuntimeException. A query goes through getSQLQueryBuilder to SQL
 * text; query runs it and wraps the rows in a QueryResultSet with the builder's variable names,
 * while queryRewrite only returns the text. updateStatistics copies TBox selectivity values into
 * tbox_name inside one transaction.
 */
package com.clarkparsia.owlgres.store.connection.impl;

import com.clarkparsia.owlgres.DLLNamedEntity;
import com.clarkparsia.owlgres.concept.DLLAtomic;
import com.clarkparsia.owlgres.query.Query;
import com.clarkparsia.owlgres.query.QueryResultSet;
import com.clarkparsia.owlgres.query.Variable;
import com.clarkparsia.owlgres.role.DLLAnnotationRole;
import com.clarkparsia.owlgres.role.DLLBasicObjectRole;
import com.clarkparsia.owlgres.role.DLLDataRole;
import com.clarkparsia.owlgres.store.Store;
import com.clarkparsia.owlgres.store.StoreFormatter;
import com.clarkparsia.owlgres.store.connection.StoreConnection;
import com.clarkparsia.owlgres.store.formatter.impl.StoreFormatterImpl;
import com.clarkparsia.owlgres.store.impl.ABoxAdditionProcessor;
import com.clarkparsia.owlgres.store.impl.StoreBase;
import com.clarkparsia.owlgres.tbox.StatisticsHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class StoreConnectionBase implements StoreConnection
{
	protected String host;
	protected String db;
	protected String user;
	protected String password;

	/**
	 * Null until assigned outside this class; close skips a null connection, but every other
	 * method that runs SQL dereferences it directly.
	 */
	protected Connection connection;
	protected StoreFormatter formatter;
	protected ABoxAdditionProcessor additionProcessor;

	public static final Log log = LogFactory.getLog(StoreConnectionBase.class);

	/**
	 * A null host falls back to "localhost" and a null db throws NullPointerException; user and
	 * password are stored even when null.
	 */
	public StoreConnectionBase(String host, String db, String user, String password)
	{
		if (host == null)
			host = "localhost";

		if (db == null)
			throw new NullPointerException("Database name can't be null");

		this.host = host;
		this.db = db;
		this.user = user;
		this.password = password;

		this.formatter = new StoreFormatterImpl(this);
		this.additionProcessor = new ABoxAdditionProcessor();
	}

	public String getHost()
	{
		return host;
	}

	public String getDb()
	{
		return db;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public Connection getSQLConnection()
	{
		return this.connection;
	}

	public StoreFormatter getStoreFormatter()
	{
		return formatter;
	}

	public ABoxAdditionProcessor getABoxAdditionProcessor()
	{
		return additionProcessor;
	}

	/**
	 * The returned statement belongs to the caller, who must close it; a SQLException surfaces as
	 * RuntimeException.
	 */
	public PreparedStatement prepareStatement(String sql)
	{
		try {
			return connection.prepareStatement(sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Statement createStatement()
	{
		try {
			return connection.createStatement();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void execute(String sql)
	{
		try {
			Statement stmt = connection.createStatement();
			stmt.execute(sql);
			stmt.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rejects a null query or store but passes resultVars to the builder unchecked. On success the
	 * statement stays open because the returned QueryResultSet reads its result set; on a
	 * SQLException the statement is closed, close failures are ignored, and the error is rethrown
	 * unchecked.
	 */
	public QueryResultSet query(Query query, Collection<Variable> resultVars, Store store, boolean includeids)
	{
		if (query == null)
			throw new NullPointerException();

		if (store == null)
			throw new NullPointerException();

		log.debug("Executing UNION of set of queries: " + query.getReformulatedQueries());

		SQLQueryBuilder builder = getSQLQueryBuilder(query, resultVars, store);
		String select = builder.getSQL(includeids);

		ResultSet rset = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			long t1 = System.currentTimeMillis();
			log.debug("SQL query executing: " + select);
			rset = stmt.executeQuery(select);
			log.debug("Query execution complete: " + (System.currentTimeMillis() - t1) + " ms");

			// Maps each builder variable to its name; with VariableImpl keys, two variables with
			// equal ids and the same distinguished flag share one entry, and the later name wins.
			Map<Variable, String> variableMap = new HashMap<Variable, String>();
			for (Variable v : builder.getVariableMap()) {
				variableMap.put(v, v.getName());
			}

			return new QueryResultSet(rset, variableMap, builder.getIndividualNameAttributes());
		} catch (SQLException e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e2) {
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the same SQL as query, with the same null checks, but returns it without touching the
	 * database.
	 */
	public String queryRewrite(Query query, Collection<Variable> resultVars, Store store, boolean includeids)
	{
		if (query == null)
			throw new NullPointerException();

		if (store == null)
			throw new NullPointerException();

		log.debug("Executing UNION of set of queries: " + query.getReformulatedQueries());

		SQLQueryBuilder builder = getSQLQueryBuilder(query, resultVars, store);

		return builder.getSQL(includeids);
	}
	
	/**
	 * The default builder; an override can return another one, such as SQLQueryBuilderSameAs for
	 * canonical individual columns.
	 */
	public SQLQueryBuilder getSQLQueryBuilder(Query query, Collection<Variable> resultVars, Store store)
	{
		return new SQLQueryBuilder(query, resultVars, store);
	}

	/**
	 * The store must be a StoreBase, since ids come from its id maps. Auto-commit is restored in
	 * the finally block, and SQLExceptions from getAutoCommit, rollback, close or that restore
	 * reach the outer handler, which prints them instead of rethrowing.
	 */
	public void updateStatistics(Store store)
	{
		if (store == null) {
			throw new NullPointerException();
		}
		try {
			boolean prevAutoCommit = connection.getAutoCommit();
			PreparedStatement stmt = null;
			try {
				connection.setAutoCommit(false);
				StatisticsHandler statistics = store.getKB().getTBox().getStatisticsHandler();
				Integer id;
				String sql = "UPDATE tbox_name SET frequency = ? WHERE id = ?";
				stmt = connection.prepareStatement(sql);

				Iterator<DLLNamedEntity> entityIter = statistics.entities();

				while (entityIter.hasNext()) {
					DLLNamedEntity entity = entityIter.next();
					// Each entity's id comes from the map for its kind; an entity of another kind,
					// or one missing from its map so that intValue fails on null, aborts the loop
					// and rolls back every update so far.
					if (entity instanceof DLLAtomic) {
						id = ((StoreBase) store).getAtomicIds().get(entity);
					} else if (entity instanceof DLLBasicObjectRole) {
						id = ((StoreBase) store).getObjectRoleIds().get(entity);
					} else if (entity instanceof DLLDataRole) {
						id = ((StoreBase) store).getDataRoleIds().get(entity);
					} else if (entity instanceof DLLAnnotationRole) {
						id = ((StoreBase) store).getAnnotationRoleIds().get(entity);
					} else {
						throw new RuntimeException("Id not found for entity: " + entity);
					}
					stmt.setInt(1, statistics.selectivity(entity));
					stmt.setInt(2, id.intValue());
					try {
						// Exactly one tbox_name row must change; zero rows (an id not stored
						// there) or more than one throws, and the whole batch rolls back.
						if (stmt.executeUpdate() != 1) {
							throw new RuntimeException();
						}
					} catch (SQLException e) {
						log.error("Unable update statistics for entity: " + entity);
						throw e;
					}
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw new RuntimeException(e);
			} finally {
				if (stmt != null)
					stmt.close();
				connection.setAutoCommit(prevAutoCommit);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void dropIfExists(String relation)
	{
		try {
			DatabaseMetaData md = connection.getMetaData();
			ResultSet exists = null;
			try {
				// getTables treats relation as a name pattern, so _ and % in it act as wildcards
				// and another table can pass this check; DROP TABLE IF EXISTS then does nothing if
				// the named table is absent.
				exists = md.getTables(null, null, relation, null);
				if (!exists.next())
					return;
				ResultSet refd = null;
				try {
					refd = md.getExportedKeys(null, null, relation);
					Statement stmt = connection.createStatement();
					stmt.execute("DROP TABLE IF EXISTS " + relation);
					stmt.close();
				} finally {
					if (refd != null)
						refd.close();
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				if (exists != null)
					exists.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only switches auto-commit off; neither endTransaction nor rollbackTransaction turns it back
	 * on, so later statements keep running in an open transaction until the next commit or
	 * rollback.
	 */
	public void beginTransaction()
	{
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void endTransaction()
	{
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void rollbackTransaction()
	{
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void clear()
	{
		clearABox();
		clearTBox();
	}

	public void clearTBox()
	{
		// clear also calls clearABox first, so via clear the ABox tables are emptied twice before
		// the TBox tables.
		clearABox();

		// TBox tables are emptied only after all ABox rows are gone, with tbox_name last, after
		// the three inclusion tables.
		execute("DELETE FROM tbox_concept_inclusion");
		execute("DELETE FROM tbox_object_role_inclusion");
		execute("DELETE FROM tbox_data_role_inclusion");
		execute("DELETE FROM tbox_name");
	}

	public void clearABox()
	{
		execute("DELETE FROM concept_assertion");
		execute("DELETE FROM data_role_assertion");
		execute("DELETE FROM object_role_assertion");
		execute("DELETE FROM annotation_to_resource");
		execute("DELETE FROM annotation_to_literal");
		execute("DELETE FROM individual_name");
	}

	/**
	 * Adds the row counts of the concept, data role and object role assertion tables; counts of
	 * 10, 5 and 20 give 35. Annotation tables and individual_name are not counted. The sum is an
	 * int widened to long only on return, so a total above Integer.MAX_VALUE wraps first.
	 */
	public long sizeABox()
	{
		int size = 0;
		try {
			ResultSet rs = null;
			Statement stmt = connection.createStatement();

			rs = stmt.executeQuery("SELECT count(*) FROM concept_assertion");
			if (rs.next())
				size += rs.getInt(1);
			rs.close();

			rs = stmt.executeQuery("SELECT COUNT(*) FROM data_role_assertion");
			if (rs.next())
				size += rs.getInt(1);
			rs.close();

			rs = stmt.executeQuery("SELECT COUNT(*) FROM object_role_assertion");
			if (rs.next())
				size += rs.getInt(1);
			rs.close();

			stmt.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return size;
	}

	/**
	 * Does nothing when no connection was assigned; on failure it logs the URL from getUrl and
	 * rethrows unchecked, and the field is not cleared either way.
	 */
	public void close()
	{
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
			log.error("Error on closing connection: " + getUrl());
			throw new RuntimeException(e);
		}
	}

}

/*
 * Declares a database connection's lifecycle, statement creation, raw SQL execution and table
 * clearing.
 */
package edu.pelvolix.kbs.db;

import java.sql.PreparedStatement;
import java.sql.Statement;

public interface IStoreConnection 
{
	void connect();
	void connect(int transactionIsolation);
	void close();
	
	Statement createStatement();
	Statement createScrollStatement();
	PreparedStatement prepareStatement(String sql);
	
	void executeStatement(String sql);
	void deleteTable(String tableName);
}

/*
 * Holds connection settings and a JDBC Connection, and turns each SQLException into a
 * RuntimeException. Subclasses must set the connection through connect before any statement method
 * is called; otherwise those methods fail on the null connection.
 */
package edu.pelvolix.kbs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public abstract class StoreConnectionBase implements IStoreConnection 
{
	protected String driverClassName;
	protected String host;
	protected String db;
	protected String user;
	protected String password;
	
	protected Connection connection;
	
	
	public StoreConnectionBase()
	{		
	}
		
	
	public StoreConnectionBase(String host, String db, String user, String password)
	{	
		// A null host becomes localhost. The other settings are stored unchanged.
		if (host == null)
		{
			host = "localhost";
		}		
		
		this.host = host;
		this.db = db;
		this.user = user;
		this.password = password;		
	}
	
	
	/**
	 * Always throws; a subclass has to override both connect methods.
	 */
	@Override
	public void connect() 
	{
		throw new NotImplementedException();		
	}

	@Override
	public void connect(int transactionIsolation) 
	{
		throw new NotImplementedException();
	}

	@Override
	public void close() 
	{
		try 
		{
			// Closing before connect is a no-op.
			if (connection != null)
			{
				connection.close();
			}
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);		
		}
	}

	@Override
	public void executeStatement(String sql) 
	{
		// try-with-resources closes the statement after execution. Statements returned by the
		// create methods are left for the caller to close.
		try (Statement stmt = connection.createStatement())
		{
			stmt.execute(sql);
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);			
		}
	}
	
	@Override
	public PreparedStatement prepareStatement(String sql)
	{
		try 
		{
			return connection.prepareStatement(sql);
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);			
		}
	}

	@Override
	public Statement createStatement() 
	{
		try 
		{
			return connection.createStatement();
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);
		
		}
	}
	
	@Override
	public Statement createScrollStatement()
	{
		try 
		{
			// The result sets can move in both directions but cannot be updated.
			return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);
		
		}
	}
		
	@Override
	public void deleteTable(String tableName) 
	{				
		// Removes every row but keeps the table. The name is inserted into the SQL text as given.
		String sql = "DELETE FROM " + tableName + ";";
	
		try 
		{
			executeStatement(sql);
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}		
	}

}

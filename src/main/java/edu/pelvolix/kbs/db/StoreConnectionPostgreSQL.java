/*
 * Connects to PostgreSQL through DriverManager, using a URL built from the host and database. Each
 * connect loads the driver class first. A missing driver or a connection error is rethrown as a
 * RuntimeException.
 */
package edu.pelvolix.kbs.db;

import java.sql.DriverManager;
import java.sql.SQLException;

public class StoreConnectionPostgreSQL extends StoreConnectionBase
{	
	/**
	 * This field hides the base class field of the same name; getDriverClassName reads this one.
	 */
	protected String driverClassName;
	protected String url;
	
    public StoreConnectionPostgreSQL(String host, String db, String user, String password)
    {    	
    	super(host, db, user, password);
    	    	
    	driverClassName = "org.postgresql.Driver";
    	url = "jdbc:postgresql://" + this.host + "/" + this.db;
    }
    
    

	@Override
	public void connect(int transactionIsolation) 
	{
		try 
		{	
			Class.forName(getDriverClassName());
			connection = DriverManager.getConnection(url, user, password);
			connection.setTransactionIsolation(transactionIsolation);
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void connect() 
	{
		try 
		{	
			Class.forName(getDriverClassName());
			connection = DriverManager.getConnection(url, user, password);			
		} 
		catch (SQLException e) 
		{
			throw new RuntimeException(e);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new RuntimeException(e);
		}
	}
    
    public String getUrl()
    {
    	return url;
    }
    
    public String getDriverClassName()
    {
    	return driverClassName;
    }
}

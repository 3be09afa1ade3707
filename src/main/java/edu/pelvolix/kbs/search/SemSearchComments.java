/*
 * Stores and reads one user comment per route section in table its_comment, opening a fresh
 * connection for each call and closing it in finally. A write tries an UPDATE and falls back to an
 * INSERT, and a read wraps the stored text in a small XML document.
 */
package edu.pelvolix.kbs.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SemSearchComments extends SemSearch
{	
	/**
	 * Value of the type column for every row these methods write or read.
	 */
	public static String Type_Route = "RTE";
	
	protected static String XML_Ver = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n";
	protected static String XML_L1_Open = "<tuw:comments xmlns:tuw=\"http://www.kr.tuwien.ac.at/myits/search/1.0\"> \n";
	protected static String XML_L1_Close = "</tuw:comments>\n";
	protected static String XML_L2_Open = "<tuw:comment>";
	protected static String XML_L2_Close = "</tuw:comment>";
	
	public SemSearchComments()
	{
		super();
	}
	
	public String evalQuery(boolean keywords) throws Exception
	{
		return null;
	}
	
	//Escapes single quotes for use inside an SQL string literal
	protected static String escapeSql(String value)
	{
		if ( value == null )
			return null;
		
		// Doubling quotes keeps values inside the '...' literals built by String.format; for
		// example, it's becomes it''s.
		return value.replace("'", "''");
	}
	
	//Escapes text for use as XML character data
	private static String escapeXml(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		
		// For example, a<b & c becomes a&lt;b &amp; c.
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Acts as an upsert keyed by type, user, route and section: the UPDATE sets the text and the
	 * date, and an INSERT is issued only when the UPDATE touched no row. The date is today's, as
	 * yyyy-MM-dd. Both statements use one argument array indexed by position, so %1$s is the
	 * comment and %3$s the type.
	 */
	public void setRouteComment(String userId, String sessonId, String routeId, String routeSectionId, String comment) throws Exception
	{
		Date now;
		String dateString;
		String sqlUpd, sqlIns;
		Statement stmt1, stmt2;
		int rowcount;
		
		now = new Date();
		dateString = new SimpleDateFormat("yyyy-MM-dd").format(now);

		//Do a direct DB transaction
		connectDB();
		
		Object[] args = new Object[]{escapeSql(comment), dateString, Type_Route, escapeSql(userId), escapeSql(routeId), escapeSql(routeSectionId)};
		sqlUpd = String.format("UPDATE its_comment SET comment = '%1$s', creation_date = '%2$s' WHERE type = '%3$s' AND user_id  = '%4$s' AND route_id = '%5$s' AND route_section_id = '%6$s';",args);
		sqlIns = String.format("INSERT INTO its_comment (type, user_id, route_id, route_section_id, comment, creation_date) VALUES ('%3$s', '%4$s', '%5$s', '%6$s', '%1$s', '%2$s' );",args);
			
		try
		{
			stmt1 = this.mConnection.createStatement();
			rowcount = stmt1.executeUpdate(sqlUpd);
			stmt1.close();
		
			if ( rowcount == 0)
			{
				stmt2 = this.mConnection.createStatement();
				stmt2.execute(sqlIns);
				stmt2.close();
			}
		}
		catch(final RuntimeException e)
		{
			throw e;
		}
		catch(final SQLException e)
		{
			throw new RuntimeException(e.toString());
		}
		finally
		{
			closeDB(null);
		}
	}
	

	/**
	 * Returns the comment of the first matching row, XML-escaped and wrapped in comments and
	 * comment elements behind an XML declaration, or null when no row matches.
	 */
	public String getRouteComment(String userId, String sessonId, String routeId, String routeSectionId) throws Exception
	{
		String sqlSelect;
		Statement stmt;
		ResultSet rset;
		StringBuffer mainXML = new StringBuffer();
		String result = null;
		
		
		//Do a direct DB transaction
		connectDB();
		
		Object[] args = new Object[]{Type_Route, escapeSql(userId), escapeSql(routeId), escapeSql(routeSectionId)};
		sqlSelect = String.format("SELECT comment FROM its_comment WHERE type = '%1$s' AND user_id  = '%2$s' AND route_id = '%3$s' AND route_section_id = '%4$s';",args);
			
		try
		{
			stmt = this.mConnection.createStatement();
			rset = stmt.executeQuery(sqlSelect);
			
			if ( rset.next())
			{
				result = rset.getString(1);
			}
			stmt.close();
		}
		catch(final RuntimeException e)
		{
			throw e;
		}
		catch(final SQLException e)
		{
			throw new RuntimeException(e.toString());
		}
		finally
		{
			closeDB(null);
		}
		
		if ( result != null)
		{
			mainXML.append(XML_Ver);
			mainXML.append(XML_L1_Open);
			
			//Build Result
			mainXML.append(XML_L2_Open);
			mainXML.append(escapeXml(result));
			mainXML.append(XML_L2_Close);
			
			mainXML.append(XML_L1_Close);
			
			return mainXML.toString();
		}
		
		return null;
	}
}

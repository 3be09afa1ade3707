/*
 * Turns a JDBC result set into a list of ResultLDM rows, each stamped with the geoID given at
 * construction. Fill reads the column names once and then copies only those id and attribute
 * columns that the query actually returned. The rows are then available through getResults and
 * getSize, and printOut reports on them.
 */
package edu.pelvolix.kbs.ldm;

import edu.pelvolix.kbs.db.IQueryResult;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class QueryResultLDM implements IQueryResult{

	protected int mColumns;
	protected ArrayList<ResultLDM> mResults = new ArrayList<ResultLDM>();
	protected String mName;
	protected int mGeoID;
	
	public QueryResultLDM(int geoID){
		mGeoID = geoID;
	}
	
	public int getColumns(){
		return mColumns;
	}
	
	public int getSize(){
		return mResults.size();
	}
	
	public ArrayList<ResultLDM> getResults(){
		return mResults;
	}
	
	public void fill(ResultSet rset) throws SQLException{

		// The column names are collected first, so that asking for a column the query did not
		// return never raises an SQLException.
		HashSet<String> columns = new HashSet<String>();
		// gather columns
		ResultSetMetaData rsmd = rset.getMetaData();
		int ccount = rsmd.getColumnCount();
		// JDBC column indices start at 1.
		for (int x=1;x<=ccount;x++)
			columns.add(rsmd.getColumnName(x));

		while (rset.next()){

			// When the x, y and z columns are missing they stay "", but missing u, v, w, q, r, s
			// and t values stay null in ResultLDM, so getID prints "null" for them.
			String idx="", attx="",idy="",atty="", idz="", attz="";

			if (columns.contains("iid_x"))
				idx = rset.getString("iid_x");
			if (columns.contains("att_x"))
				attx = rset.getString("att_x");
			if (columns.contains("iid_y"))
				idy = rset.getString("iid_y");
			if (columns.contains("att_y"))
				atty = rset.getString("att_y");
			if (columns.contains("iid_z"))
				idz = rset.getString("iid_z");
			if (columns.contains("att_z"))
				attz = rset.getString("att_z");
			
			ResultLDM res = new ResultLDM(idx,attx,idy,atty,idz,attz,mGeoID);
			
			if (columns.contains("iid_u"))
				res.idu = rset.getString("iid_u");
			if (columns.contains("att_u"))
				res.attu = rset.getString("att_u");
			if (columns.contains("iid_v"))
				res.idv = rset.getString("iid_v");
			if (columns.contains("att_v"))
				res.attv = rset.getString("att_v");
			if (columns.contains("iid_w"))
				res.idw = rset.getString("iid_w");
			if (columns.contains("att_w"))
				res.attw = rset.getString("att_w");
			if (columns.contains("iid_q"))
				res.idq = rset.getString("iid_q");
			if (columns.contains("att_q"))
				res.attq = rset.getString("att_q");
			if (columns.contains("iid_r"))
				res.idr = rset.getString("iid_r");
			if (columns.contains("att_r"))
				res.attr = rset.getString("att_r");
			
			if (columns.contains("iid_s"))
				res.ids = rset.getString("iid_s");
			if (columns.contains("att_s"))
				res.atts = rset.getString("att_s");
			if (columns.contains("iid_t"))
				res.idt = rset.getString("iid_t");
			if (columns.contains("att_t"))
				res.attt = rset.getString("att_t");
			
			// Each call adds its rows to the existing ones, so calling fill twice keeps the
			// earlier rows.
			mResults.add(res);
		}
	}
	
	@Override
	public void printOut(boolean silent){
		System.out.println("Result for: "+mName);
		if (!silent)
		{
			for (int i=0;i<mResults.size();i++)
			{
			}
		}
		else{
			// In silent mode only the row count is printed after the header.
			System.out.println("Results: "+mResults.size());
		}
	}
}

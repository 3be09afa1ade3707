/*
 * Holds spatial query results read from a JDBC ResultSet, as point features or area features. fill
 * appends rows to one of two lists. The select methods then return only entries whose id has not
 * been returned before, optionally limited to those inside given geometries. A single id map is
 * shared by both select methods, so an id handed out as an area is not handed out again as a
 * point.
 */
package edu.pelvolix.kbs.db;

import com.vividsolutions.jts.geom.Geometry;

import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.routing.AreaOfInterest;
import edu.pelvolix.kbs.routing.FeatureOfInterest;
import edu.pelvolix.kbs.routing.PointOfInterest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class QueryResultGIS implements IQueryResult 
{
	protected ArrayList<PointOfInterest> mResultsPoi;
	protected ArrayList<AreaOfInterest> mResultsAoi;
	
	/**
	 * Column count of the last ResultSet passed to fill; it decides which optional point fields
	 * were read.
	 */
	protected int mColumns;
	protected String mName;
	/**
	 * Given to every feature that fill creates.
	 */
	protected int mGeoID;
	
	/**
	 * Ids already returned by either select method, kept across calls so that repeated selections
	 * return only new entries. The map values are unused.
	 */
	protected HashMap<String, String> mExistingPois;
	
	/** postgres db result cols **/
	protected static int Postgres_Result_PosId = 0;
	/**
	 * These positions are zero-based, while JDBC columns start at 1, so each read adds 1. For
	 * example, PosX 3 is JDBC column 4.
	 */
	protected static int Postgres_Result_PosName = 1;
	protected static int Postgres_Result_PosDistance = 2;
	
	protected static int Postgres_Result_PosX = 3;
	protected static int Postgres_Result_PosY = 4;
	protected static int Postgres_Result_PosGeometry = 5;
	
	/**
	 * Optional point columns: each is read only when the column count exceeds its position. With
	 * columnCount 10, the fields up to Street (position 9, column 10) are read and HouseNr
	 * (position 10) is not.
	 */
	protected static int Postgres_Result_PosSource = 6;
	protected static int Postgres_Result_PosPostCode = 7;
	protected static int Postgres_Result_PosPostCity = 8;
	protected static int Postgres_Result_PosPostStreet = 9;
	protected static int Postgres_Result_PosPostHNr = 10;
	protected static int Postgres_Result_PosUrl = 11;
	protected static int Postgres_Result_PosEmail = 12;
	protected static int Postgres_Result_PosPhone = 13;
	protected static int Postgres_Result_PosDesc = 14;
	protected static int Postgres_Result_PosOpen = 15;
	
	public QueryResultGIS(String name, int geoID)
	{
		mResultsPoi = new ArrayList<PointOfInterest>();
		mResultsAoi = new ArrayList<AreaOfInterest>();
				
		mName = name;
		mGeoID = geoID;
		mExistingPois = new HashMap<String, String>();
	}
	
	

	/**
	 * Returns the zero-based column position of posx, not a coordinate value.
	 */
	public int getPosCoorX() 
	{
		return Postgres_Result_PosX;
	}
	
	public int getPosCoorY() 
	{
		return Postgres_Result_PosY;
	}
	
	public int getColumns()
	{
		return mColumns;
	}
	
	/**
	 * Counts every row filled so far, including entries already returned by the select methods.
	 */
	public int getSize()
	{
		return mResultsPoi.size() + mResultsAoi.size();
	}
		
	/***
	 * read DB result into internal result data structure
	 * @param rset
	 * @param columnCount
	 * @param isPOI
	 * @throws SQLException
	 */
	public void fill(ResultSet rset, int columnCount, boolean isPOI) throws SQLException
	{
		// Calling fill again overwrites the column count but appends to the existing lists.
		mColumns = columnCount;
		while (rset.next())
		{	
			// The four base fields are read by column label, so they need not sit at the positions
			// declared above.
			String id = rset.getString("id");
			String name = rset.getString("name");
			String posx = rset.getString("posx");
			String posy = rset.getString("posy");
										
			if (isPOI)
			{				
				PointOfInterest poi = new PointOfInterest(id, name, posx, posy, mGeoID);
				
				mResultsPoi.add(poi);
					
				// set additional infos if available in resultset
				if (columnCount > Postgres_Result_PosSource)
				{
					poi.Source = rset.getString(Postgres_Result_PosSource + 1);
				}
				if (columnCount > Postgres_Result_PosPostCode)
				{
					poi.PostCode = rset.getString(Postgres_Result_PosPostCode + 1);
				}
				if (columnCount > Postgres_Result_PosPostCity)
				{
					poi.City = rset.getString(Postgres_Result_PosPostCity + 1);
				}
				if (columnCount > Postgres_Result_PosPostStreet)
				{
					poi.Street = rset.getString(Postgres_Result_PosPostStreet + 1);
				}
				if (columnCount > Postgres_Result_PosPostHNr)
				{
					poi.HouseNr = rset.getString(Postgres_Result_PosPostHNr + 1);
				}
				if (columnCount > Postgres_Result_PosUrl)
				{
					poi.Url = rset.getString(Postgres_Result_PosUrl + 1);
				}
				if (columnCount > Postgres_Result_PosEmail)
				{
					poi.Email = rset.getString(Postgres_Result_PosEmail + 1);
				}
				if (columnCount > Postgres_Result_PosPhone)
				{
					poi.Phone = rset.getString(Postgres_Result_PosPhone + 1);
				}
				if (columnCount > Postgres_Result_PosDesc)
				{
					poi.Description = rset.getString(Postgres_Result_PosDesc + 1);
				}
				if (columnCount > Postgres_Result_PosOpen)
				{
					poi.OpeningTimes = rset.getString(Postgres_Result_PosOpen + 1);
				}
			}
			else
			{
				AreaOfInterest areaoi = new AreaOfInterest(id, name, posx, posy, mGeoID);												
				// Areas need the WKT geometry at JDBC column 6, which GeoUtil.wktToPoly turns into
				// a polygon.
				areaoi.Area = GeoUtil.wktToPoly(rset.getString(Postgres_Result_PosGeometry + 1));
				mResultsAoi.add(areaoi);
			}
			
		}
		
	}
	
	/**
	 * An area rejected by the containment check is not recorded as returned, so a later call with
	 * other geometries can still return it.
	 */
	public ArrayList<AreaOfInterest> selectAreaOfInts(boolean doubleCheckContainment, Geometry[] isochBuffer)
	{
		ArrayList<AreaOfInterest> areasoi = new ArrayList<AreaOfInterest>();

		for (int j = 0; j < mResultsAoi.size(); j++)
		{
			AreaOfInterest areaoi = mResultsAoi.get(j);
			String id = areaoi.Id;
			
			// test if not already existing in previous results
			if (mExistingPois.containsKey(id) == false)
			{
				// double-check containment if requested
				if (doubleCheckContainment)
				{
					if (checkContainment(isochBuffer, areaoi.getPoint()) == false)
					{
						continue;
					}
				}
				
				areasoi.add(areaoi);
				mExistingPois.put(id, "");
			}			
		}
		
		return areasoi;
	}
	
	/**
	 * Works like selectAreaOfInts on the point list, sharing the same id map.
	 */
	public ArrayList<PointOfInterest> selectPOIs(boolean doubleCheckContainment, Geometry[] isochBuffer)
	{	
		ArrayList<PointOfInterest> pois = new ArrayList<PointOfInterest>();

		for (int j = 0; j < mResultsPoi.size(); j++)
		{
			PointOfInterest poi = mResultsPoi.get(j);
			String id = poi.Id;
			
			// test if not already existing in previous results
			if (mExistingPois.containsKey(id) == false)
			{
				// double-check containment if requested
				if (doubleCheckContainment)
				{
					if (checkContainment(isochBuffer, poi.getPoint()) == false)
					{
						continue;
					}
				}
				
				pois.add(poi);
				mExistingPois.put(id, "");
			}			
		}
		
		return pois;
	}
	
	/**
	 * Returns true if at least one geometry contains the point; an empty array gives false.
	 */
	protected boolean checkContainment(Geometry[] isochBuffer, Geometry poi)
	{
		boolean contained = false;
		
		for (int i = 0; i < isochBuffer.length; i++)
		{		    	
			if (isochBuffer[i].contains(poi))
			{
				contained = true;
				break;
			}			
		}
		
		return contained;
	}
	
	/**
	 * Prints only point results; areas are neither listed nor counted.
	 */
	@Override
	public void printOut(boolean silent) 
	{		
		System.out.println("Result for: " + mName);
		if (silent == false)
		{
			for (int i = 0; i < mResultsPoi.size(); i++)
			{
				FeatureOfInterest foi = mResultsPoi.get(i);
				System.out.println(foi.toString());
			}
		}
		else
		{
			System.out.println("Results: " + mResultsPoi.size());
		}
	}

}

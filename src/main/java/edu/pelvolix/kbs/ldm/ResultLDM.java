/*
 * Holds one result row as pairs of an id and an attribute for the variables q to z, together with
 * a geoID. It builds a composite id from the ids and fetches or sets attributes by variable
 * letter. The geometry is built lazily from attribute values that hold WKT text for POINT,
 * LINESTRING or POLYGON. GeoUtil parses that text into the point, line and polygon fields, which
 * getGeometry returns in order of preference.
 */
package edu.pelvolix.kbs.ldm;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import edu.pelvolix.kbs.geo.GeoUtil;
import edu.pelvolix.kbs.routing.IFeatureOfInterest;

public class ResultLDM implements IFeatureOfInterest{

	public int geoID;
	
	public String idq, attq, idr, attr, ids, atts, idt, attt, idu, attu, idv, attv, idw, attw, idx, attx, idy, atty, idz, attz;
	
	private String fullId;
	
	public Point mLocPoint;
	public LineString mLocLine;
	public Polygon mLocPoly;
	
	public ResultLDM(){}
	public ResultLDM(String pidx, String pattx,String pidy, String patty,String pidz, String pattz, int pgeoID){
		
		geoID = pgeoID;
		idx = pidx;
		attx = pattx;
		idy = pidy;
		atty = patty;
		idz = pidz;
		attz = pattz;
	}
	
	/**
	 * The id is cached on the first call, so ids set afterwards do not change it. Null ids appear
	 * as "null", giving for example "null_null_..._7_8_9".
	 */
	public String getID(){
		// built once from all variable ids and cached
		if (fullId==null)
		fullId = idq+"_"+idr+"_"+ids+"_"+idt+"_"+idu+"_"+idv+"_"+idw+"_"+idx+"_"+idy+"_"+idz;
		return fullId;
	}
	public String getAttByVar(String var){
		// Letters are matched regardless of case, so "X" and "x" are the same, and an unknown
		// letter returns null.
		if (var.equalsIgnoreCase("x"))
			return attx;
		if (var.equalsIgnoreCase("y"))
			return atty;
		if (var.equalsIgnoreCase("z"))
			return attz;
		if (var.equalsIgnoreCase("u"))
			return attu;
		if (var.equalsIgnoreCase("v"))
			return attv;
		if (var.equalsIgnoreCase("w"))
			return attw;
		if (var.equalsIgnoreCase("q"))
			return attq;
		if (var.equalsIgnoreCase("r"))
			return attr;
		if (var.equalsIgnoreCase("s"))
			return atts;
		if (var.equalsIgnoreCase("t"))
			return attt;
		return null;
	}
	public void setAttByVar(String var, String value){
		if (var.equalsIgnoreCase("x"))
			attx=value;
		else if (var.equalsIgnoreCase("y"))
			atty=value;
		else if (var.equalsIgnoreCase("z"))
			attz=value;
		else if (var.equalsIgnoreCase("u"))
			attu=value;
		else if (var.equalsIgnoreCase("v"))
			attv=value;
		else if (var.equalsIgnoreCase("w"))
			attw=value;
		else if (var.equalsIgnoreCase("q"))
			attq=value;
		else if (var.equalsIgnoreCase("r"))
			attr=value;
		else if (var.equalsIgnoreCase("s"))
			atts=value;
		else if (var.equalsIgnoreCase("t"))
			attt=value;
	}
	@Override
	public Geometry getGeometry() {
		// Parsing happens only while all three shapes are null, so once any shape exists the
		// attributes are not read again.
		if (mLocPoint==null&& mLocLine==null && mLocPoly==null)
			createPointFromAtts();
		// A polygon is preferred over a line, and a line over a point.
		if (mLocPoly!=null)
			return mLocPoly;
		if (mLocLine!=null)
			return mLocLine;
		if (mLocPoint!=null)
			return mLocPoint;
		return null;
	}
	
	public void createPointFromAtts() {
		
		// The attributes are scanned in the order x, y, z, u, v, w, r. A later attribute of the
		// same shape overwrites an earlier one.
		if (attx!=null && (attx.contains("POINT") || attx.contains("LINESTRING") || attx.contains("POLYGON"))){
			createGEO(attx);
		}
		if (atty!=null && (atty.contains("POINT") || atty.contains("LINESTRING") || atty.contains("POLYGON"))){
			createGEO(atty);
		}
		if (attz!=null && (attz.contains("POINT") || attz.contains("LINESTRING") || attz.contains("POLYGON"))){
			createGEO(attz);
		}
		if (attu!=null && (attu.contains("POINT") || attu.contains("LINESTRING") || attu.contains("POLYGON"))){
			createGEO(attu);
		}
		if (attv!=null && (attv.contains("POINT") || attv.contains("LINESTRING") || attv.contains("POLYGON"))){
			createGEO(attv);
		}				
		if (attw!=null && (attw.contains("POINT") || attw.contains("LINESTRING") || attw.contains("POLYGON"))){
			createGEO(attw);
		}
		if (attr!=null && (attr.contains("POINT") || attr.contains("LINESTRING") || attr.contains("POLYGON"))){
			createGEO(attr);
		}
	}
	private void createGEO(String text)
	{
		// The checks are independent substring tests, so text that matches more than one keyword
		// sets more than one field.
		if (text.contains("POINT")){
			mLocPoint = GeoUtil.wktToPoint(text);
		}
		if (text.contains("LINESTRING")){
			// a linestring without a comma holds a single coordinate, treat it as a point
			if (text.contains(","))
				mLocLine = GeoUtil.wktToLineString(text);
			else{
				// For example, "LINESTRING(1 2)" becomes "POINT(1 2)".
				mLocPoint = GeoUtil.wktToPoint(text.replace("LINESTRING", "POINT"));
			}
		}
		if (text.contains("POLYGON")){
			mLocPoly = GeoUtil.wktToPoly(text);
		}
	}
	@Override
	public Point getPoint() {
		return mLocPoint;
	}
	@Override
	public LineString getLine() {
		return mLocLine;
	}
	
	@Override
	public Polygon getPolygon() {
		return mLocPoly;
	}
}

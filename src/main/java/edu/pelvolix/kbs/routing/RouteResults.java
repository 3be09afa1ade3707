/*
 * Collects the routes found for one search and the request behind them (start, optional
 * destination, modes, time limit, start time, keywords, id), and renders them as a one-line
 * statistics summary or as an XML document. Callers build it with a constructor, append routes
 * with addRoute, then call getStats or serializeToXml. Both read the same route list.
 * serializeToXml with sort set reorders that list in place, so later get(i) calls and the MODAL
 * part of getStats follow the new order.
 */
package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Point;

import edu.pelvolix.kbs.geo.GeoUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import nu.xom.Document;
import nu.xom.Element;

public class RouteResults {

	/**
	 * Namespace URI given to every element serializeToXml creates directly; routes build their own
	 * elements through serializeToElement.
	 */
	public static String TU_Namespace = "http://www.kr.tuwien.ac.at/myits/search/1.0";
	protected String mId;
	/**
	 * Holds routes in the order addRoute received them until a sorted serialization reorders them.
	 */
	protected ArrayList<Route> mRoutes = new ArrayList<Route>();
	protected Point mFrom;
	/**
	 * Set only by the seven-argument constructor; when it is null, serializeToXml writes no tuw:to
	 * element, and mFrom is treated the same way.
	 */
	protected Point mTo;
	protected String mMots;
	protected int mTimeLimit;
	protected String mStartTime;
	protected String mKeywords;
	
	public RouteResults() {}
	
	public RouteResults(Point from, String mots, int timeLimit, String startTime, String id, String kwds) {
		this();
		
		mFrom = from;
		mMots = mots;
		mTimeLimit = timeLimit;
		mStartTime = startTime;
		mId = id;
		mKeywords = kwds;
	}

	public RouteResults(Point from, Point to, String mots, int timeLimit, String startTime, String id, String kwds) {
		this(from, mots, timeLimit, startTime, id, kwds);
			
		mTo = to;
	}

	/**
	 * Returns the list itself, so changes made through it are seen by size, get, getStats and
	 * serializeToXml.
	 */
	public ArrayList<Route> getElements() {
		return mRoutes;
	}
	
	public Route get(int i) { return mRoutes.get(i); }
	
	public String getId() { return mId; }
	
	public int size() { return mRoutes.size(); }
	
	public void addRoute(Route r) {
		mRoutes.add(r);
	}
	
	/**
	 * Builds one "KEY: value; " line over the Distance and Time fields of all routes, ending with
	 * the comma-joined short mode sequences; with no routes it returns an empty string.
	 */
	public String getStats() {
		
		double sumD = 0, sumT = 0, maxD = Double.MIN_VALUE, maxT = Double.MIN_VALUE, minD = Double.MAX_VALUE, minT = Double.MAX_VALUE, avgD = 0, avgT = 0, medianD = 0, medianT = 0;
		// The values are copied into arrays so that sorting them for the median leaves the order
		// of mRoutes untouched.
		double[] valuesSortedD = new double[mRoutes.size()];
		double[] valuesSortedT = new double[mRoutes.size()];
		StringBuffer modals = new StringBuffer();
		for(int i = 0; i < mRoutes.size(); i++) {
			Route rt = mRoutes.get(i);
			valuesSortedD[i] = rt.Distance;
			valuesSortedT[i] = rt.Time;
			
			sumD += rt.Distance;
			sumT += rt.Time;
			if(maxD < rt.Distance)
				maxD = rt.Distance;
			if(maxT < rt.Time)
				maxT = rt.Time;
			if(minD > rt.Distance)
				minD = rt.Distance;
			if(minT > rt.Time)
				minT = rt.Time;
			
			if(modals.length()>0)
				modals.append(",");
			modals.append(rt.getModeSequenceShort());
		}
		
		if(mRoutes.size()>0) {
			avgD = sumD / mRoutes.size();
			avgT = sumT / mRoutes.size();
			
			if(mRoutes.size() == 1) { // only one element
				medianD = sumD;
				medianT = sumT;
			} else if(mRoutes.size() == 2) { // only two elements
				medianD = avgD;
				medianT = avgT;
			} else if(mRoutes.size() > 2) { // more than two elements
				// Medians come from the sorted copies: distances 5,1,3,2 sort to 1,2,3,5, middle
				// is 2, and because the length is even the result is (2+3)/2 = 2.5.
				Arrays.sort(valuesSortedD);
				Arrays.sort(valuesSortedT);
				int middle = valuesSortedD.length/2;
				if(valuesSortedD.length%2 == 0) {// middle consists of two elements
					medianD = (valuesSortedD[middle-1] + valuesSortedD[middle]) / 2;
					medianT = (valuesSortedT[middle-1] + valuesSortedT[middle]) / 2;
				} else {
					medianD = valuesSortedD[middle];
					medianT = valuesSortedT[middle];
				}
			}
			
			// Prints at most three decimals and drops trailing zeros, so 2.5 prints as "2.5" and
			// 1.23456 as "1.235".
			DecimalFormat df = new DecimalFormat("#.###");
			StringBuffer out = new StringBuffer();
			out.append("COUNT: " + mRoutes.size() + "; ");
			out.append("SUM_D: " + df.format(sumD) + "; ");
			out.append("AVG_D: " + df.format(avgD) + "; ");
			out.append("MED_D: " + df.format(medianD) + "; ");
			out.append("MIN_D: " + df.format(minD) + "; ");
			out.append("MAX_D: " + df.format(maxD) + "; ");
			out.append("SUM_T: " + df.format(sumT) + "; ");
			out.append("AVG_T: " + df.format(avgT) + "; ");
			out.append("MED_T: " + df.format(medianT) + "; ");
			out.append("MIN_T: " + df.format(minT) + "; ");
			out.append("MAX_T: " + df.format(maxT) + "; ");
			out.append("MODAL: " + modals.toString());
			return out.toString();
		}
		return "";
	}
	
	/**
	 * Writes the request fields as children of a tuw:routes root in a fixed order (id, from, to,
	 * modes, time limit, start time, keywords), then appends one element per route.
	 */
	public String serializeToXml(boolean sort) {
		
		Element root = new Element("tuw:routes", TU_Namespace);
		Element id = new Element("tuw:id", TU_Namespace);
			id.appendChild(mId);
			root.appendChild(id);
			
		if(mFrom != null) {
			Element from = new Element("tuw:from", TU_Namespace);
			String coord = GeoUtil.pointToCoord(mFrom, false, ' ');
			from.appendChild(coord);
			root.appendChild(from);
		}
		
		if(mTo != null) {
			Element to = new Element("tuw:to", TU_Namespace);
			String coordT = GeoUtil.pointToCoord(mTo, false, ' ');
			to.appendChild(coordT);
			root.appendChild(to);
		}
		
		Element mots = new Element("tuw:modesOfTransport", TU_Namespace);
			mots.appendChild(mMots);
			root.appendChild(mots);
		
		Element timeLim = new Element("tuw:timeLimit", TU_Namespace);
			timeLim.appendChild(Integer.toString(mTimeLimit));
			root.appendChild(timeLim);
		
		Element start = new Element("tuw:startTime", TU_Namespace);
			start.appendChild(mStartTime);
			root.appendChild(start);
		
		Element kwds = new Element("tuw:keywords", TU_Namespace);
			kwds.appendChild(mKeywords);
			root.appendChild(kwds);		
			
		// RouteDistanceComparator decides the order, and the stored list itself is reordered.
		if(sort)
			Collections.sort(mRoutes, new RouteDistanceComparator());		
			
		for(int i = 0; i < mRoutes.size(); i++) {
			Element el = mRoutes.get(i).serializeToElement(null);
			root.appendChild(el);
		}
			
		Document doc = new Document(root);
		
		return doc.toXML();
	}
	
}

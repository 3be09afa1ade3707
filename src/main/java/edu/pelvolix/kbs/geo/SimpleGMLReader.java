/*
 * Reads fixed GML route files under data/ into Route objects. loadViaAITRoutes treats each of two
 * files as one whole route and fills a RouteVia from it, while loadAITRoutes splits one file into
 * several RouteNR routes at lines containing RouterFacade.AIT_RouteSeparator. Both pass the joined
 * text to fillDetails with two null arguments. On an IOException, which is only printed, each
 * returns the routes built before it.
 */
package edu.pelvolix.kbs.geo;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import edu.pelvolix.kbs.routing.Route;
import edu.pelvolix.kbs.routing.RouteNR;
import edu.pelvolix.kbs.routing.RouteVia;
import edu.pelvolix.kbs.routing.RouterFacade;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SimpleGMLReader {
	public static PrecisionModel precisionModel = new PrecisionModel(PrecisionModel.FLOATING);
	public static GeometryFactory GeomFactory = new GeometryFactory(precisionModel);
	
	protected static String encoding = "UTF-8";
	protected static String GML_LineString = "gml:LineString";
	protected static String GML_Coordinates = "coordinates";
	protected static String GML_Namespace = "http://www.opengis.net/gml";
	protected static String RoutesFileName = "data/route_02.gml";
	
	protected static String ViaRoutesFileName1 = "data/viaroute_01.gml";
	protected static String ViaRoutesFileName2 = "data/viaroute_02.gml";
	
	/**
	 * If the first file cannot be opened, the second is not read and an empty list is returned.
	 */
	public ArrayList<Route> loadViaAITRoutes(){
		BufferedReader reader = null;
		ArrayList<Route> routes = new ArrayList<Route>();
		
		 try {
			reader = new BufferedReader(
			        new InputStreamReader(new FileInputStream(ViaRoutesFileName1), encoding));

			 	String line = null;
			    StringBuffer xml = new StringBuffer();
			    
			    // readLine strips line endings, so lines are joined with a space, and a list
			    // wrapped across lines keeps its separators.
			    while ((line = reader.readLine()) != null) {
			    	xml.append(line).append(' ');
			    }
			    
			    //Add last Route
		    	if(xml.length()>0){
		    		RouteVia route = new RouteVia();
		    		route.fillDetails(xml.toString(), null,null);
		    		routes.add(route);
		    	}
		    	
		    	
		    	// The first reader is closed before the variable is reused, because the finally
		    	// block closes only the reader that is open at the end.
		    	reader.close();
		    	reader = new BufferedReader(
				        new InputStreamReader(new FileInputStream(ViaRoutesFileName2), encoding));

				 	line = null;
				    StringBuffer xml2 = new StringBuffer();
				    
				    while ((line = reader.readLine()) != null) {
				    	xml2.append(line).append(' ');
				    }
				    
				    //Add last Route
			    	if(xml2.length()>0){
			    		// An empty second file adds no route, just as for the first.
			    		RouteVia route = new RouteVia();
			    		route.fillDetails(xml2.toString(), null,null);
			    		routes.add(route);
			    	}
		    	
		    	
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			 try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return routes;
	}
	

	/**
	 * The lines up to a separator line form one route, and the separator line itself is dropped.
	 */
	public ArrayList<Route> loadAITRoutes(){
		BufferedReader reader = null;
		ArrayList<Route> routes = new ArrayList<Route>();
		
		 try {
			reader = new BufferedReader(
			        new InputStreamReader(new FileInputStream(RoutesFileName), encoding));

			    String line = null;
			    StringBuffer xml = new StringBuffer();
			    
			    while ((line = reader.readLine()) != null) {
			    	// A separator with nothing before it, as on the first line or right after
			    	// another separator, still produces a route from empty text.
			    	if(line.contains(RouterFacade.AIT_RouteSeparator)){
			    		RouteNR route = new RouteNR();
			    		route.fillDetails(xml.toString(), null,null);
			    		routes.add(route);
			    		// Clearing the buffer starts the text of the next route.
			    		xml.setLength(0);
		    	}else
		    		xml.append(line).append(' ');
		    }
		    
		    //Add last Route
	    	if(xml.length()>0){
	    		// Text after the last separator becomes the final route, or the whole file if it
	    		// has no separator.
	    		RouteNR route = new RouteNR();
	    		route.fillDetails(xml.toString(), null,null);
	    		routes.add(route);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			 try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return routes;
	}

} //END OF CLASS

/*
 * Recognises seven geot: spatial predicates and turns one of them into a PostGIS SQL condition
 * between the aliases gpm and gp2. Both geometries are first transformed to the same geoID before
 * they are compared.
 */
package edu.pelvolix.kbs.keywords;

import edu.pelvolix.kbs.util.Util;

/**
 * These static methods hide the base class versions rather than override them, so a call reaches
 * the class that is named in it.
 */
public class SpatialPredicatesMyITS extends SpatialPredicatesBase {

	public static String KeywordQueryInside = "geot:isLocatedInside";
	public static String KeywordQueryAlong = "geot:isLocatedAlong";
	public static String KeywordQueryNext = "geot:isLocatedNext";
	public static String KeywordQueryDisjoint = "geot:isLocatedDisjoint";
	public static String KeywordQueryIntersect = "geot:isLocatedIntersect";
	public static String KeywordQueryEquals = "geot:isLocatedEquals";
	public static String KeywordQueryNotEquals = "geot:isLocatedNotEquals";
	
	/**
	 * Matching is exact and case-sensitive, and a null predicate throws.
	 */
	public static boolean hasSpatialPredicate(String predicate) {
		if (predicate.equals(KeywordQueryNext)
		|| predicate.equals(KeywordQueryInside)
		|| predicate.equals(KeywordQueryAlong)
		|| predicate.equals(KeywordQueryDisjoint)
		|| predicate.equals(KeywordQueryIntersect)
		|| predicate.equals(KeywordQueryEquals)
		|| predicate.equals(KeywordQueryNotEquals))
			return true;
		else
			return false;
			
	}
	
	public static String createDistanceQuery(String spatialRelation,
			double distanceBetween,	String fieldGeoA, String fieldGeoB, int geoID) {

		// Next and Along share the same distance test. The positional specifiers let the distance
		// come first in the arguments but last in the text, and %1$f prints it with six decimals
		// in the default locale. For example, a distance of 50, fields a and b, and geoID 4 give
		// "ST_Distance_Sphere(ST_Transform(gpm.a,4), ST_Transform(gp2.b,4)) < 50.000000".
		if (spatialRelation.equals(KeywordQueryNext) || spatialRelation.equals(KeywordQueryAlong))
		{
			// calculate within the required distance
			return String.format("ST_Distance_Sphere(ST_Transform(gpm.%2$s,%4$s), ST_Transform(gp2.%3$s,%4$s)) < %1$f",
					Util.createObjArray(distanceBetween, fieldGeoA, fieldGeoB, geoID));
		}
		if (spatialRelation.equals(KeywordQueryInside))
		{
			return String.format("ST_Within(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
							Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}
		if (spatialRelation.equals(KeywordQueryDisjoint))
		{
			return String.format("ST_Disjoint(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
							Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}
		if (spatialRelation.equals(KeywordQueryIntersect))
		{
			return String.format("ST_Intersects(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
							Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}		
		if (spatialRelation.equals(KeywordQueryEquals))
		{
			return String.format("ST_Equals(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
							Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}
		// Not-equals is written as the ST_Equals test compared with False. Any predicate not
		// handled above returns null.
		if (spatialRelation.equals(KeywordQueryNotEquals))
		{
			return String.format("(ST_Equals(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s)) = False)",
							Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}		
		else return null;
	}
}

/*
 * Recognises nine plain-word spatial predicates and builds PostGIS SQL conditions between the
 * aliases gpm and gp2 for four of them. For near, within, intersects and equals, both geometries
 * are transformed to geoID before they are compared. The other recognised predicates make
 * createDistanceQuery return null.
 */
package edu.pelvolix.kbs.ldm;

import edu.pelvolix.kbs.keywords.SpatialPredicatesBase;
import edu.pelvolix.kbs.util.Util;

public class SpatialPredicatesLDM extends SpatialPredicatesBase{

	public static String KeywordQueryEquals = "equals";
	public static String KeywordQueryDisjoint = "disjoint";
	public static String KeywordQueryTouches = "touches";
	public static String KeywordQueryContains = "contains";
	public static String KeywordQueryCovers = "covers";
	public static String KeywordQueryIntersects = "intersects";
	public static String KeywordQueryWithin = "within";
	public static String KeywordQueryCoveredBy = "coveredBy";
	public static String KeywordQueryNear = "near";

	/**
	 * Matching is exact and case-sensitive, so "coveredby" does not match coveredBy.
	 */
	public static boolean hasSpatialPredicate(String predicate) {
		if (predicate.equals(KeywordQueryEquals)
		|| predicate.equals(KeywordQueryDisjoint)
		|| predicate.equals(KeywordQueryTouches)
		|| predicate.equals(KeywordQueryContains)
		|| predicate.equals(KeywordQueryCovers)
		|| predicate.equals(KeywordQueryIntersects)
		|| predicate.equals(KeywordQueryWithin)
		|| predicate.equals(KeywordQueryCoveredBy)
		|| predicate.equals(KeywordQueryNear))
			return true;
		else
			return false;			
	}

	public static String createDistanceQuery(String spatialRelation,
			double distanceBetween,	String fieldGeoA, String fieldGeoB, int geoID) {

		// The distance is written with %1$f, which gives six decimals in the default locale. For
		// example, near with distance 100, fields g and h, and geoID 4 gives
		// "ST_Distance_Sphere(ST_Transform(gpm.g,4), ST_Transform(gp2.h,4)) < 100.000000".
		if (spatialRelation.equals(KeywordQueryNear))
		{
			// calculate within the required distance
			return String.format("ST_Distance_Sphere(ST_Transform(gpm.%2$s,%4$s), ST_Transform(gp2.%3$s,%4$s)) < %1$f",
					Util.createObjArray(distanceBetween, fieldGeoA, fieldGeoB, geoID));
		}
		if (spatialRelation.equals(KeywordQueryWithin))
		{
					return String.format("ST_Within(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
									Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}
		if (spatialRelation.equals(KeywordQueryIntersects))
		{
					return String.format("ST_Intersects(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
									Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}		
		// Touches, contains, covers, disjoint and coveredBy pass hasSpatialPredicate but reach
		// this else and return null, as does any unknown text.
		if (spatialRelation.equals(KeywordQueryEquals))
		{
					return String.format("ST_Equals(ST_Transform(gpm.%1$s,%3$s), ST_Transform(gp2.%2$s,%3$s))",
									Util.createObjArray(fieldGeoA, fieldGeoB, geoID));
		}
		else return null;
	}

}

/*
 * Provides default spatial-predicate hooks that recognise no predicate and build no query.
 */
package edu.pelvolix.kbs.keywords;

public class SpatialPredicatesBase {

	public static boolean hasSpatialPredicate(String predicate) {
		return false;
	}

	public static String createDistanceQuery(String spatialRelation,
			double distanceBetween, String fieldGeoA, String fieldGeoB,
			int geoID) {
		return null;
	}
}

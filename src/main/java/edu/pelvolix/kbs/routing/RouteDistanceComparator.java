package edu.pelvolix.kbs.routing;

import java.util.Comparator;

/**
 * Allows to compare and sort route elements by their distance attribute.
 */
public class RouteDistanceComparator implements Comparator<Route> {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Route o1, Route o2) {

		// Routes sort ascending by Distance, and Double.compare places NaN after every number.
		return Double.compare(o1.Distance, o2.Distance);

	}
}

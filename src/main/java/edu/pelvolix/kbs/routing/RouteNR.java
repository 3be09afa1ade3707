package edu.pelvolix.kbs.routing;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A route from the start point to one POI.
 */
public class RouteNR extends Route {

	/** Use the target reference (ID) inside the route details to assign a POI to the route */
	@Override
	public void assignPOI(ArrayList<PointOfInterest> pois) {
		for(int i = 0; i < pois.size(); i++) {
			PointOfInterest poi = pois.get(i);
			if(Objects.equals(poi.Id, this.ToId)) {
				mAssignedPOI = poi;
				break;
			}
		}
	}

}

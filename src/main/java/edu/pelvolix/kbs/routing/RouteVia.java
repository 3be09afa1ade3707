package edu.pelvolix.kbs.routing;

import java.util.ArrayList;
import java.util.Objects;

import nu.xom.Element;

public class RouteVia extends Route {

	// via information
	public String ViaId;
	
	
	/** Use the reference (ID) inside the route details to assign a POI to the route */ 
	@Override
	public void assignPOI(ArrayList<PointOfInterest> pois) {
		// Takes the first POI whose Id equals ViaId. If both are null they match. If nothing
		// matches, the assigned POI stays as it was.
		for(int i = 0; i < pois.size(); i++) {
			PointOfInterest poi = pois.get(i);
			if(Objects.equals(poi.Id, this.ViaId)) {
				mAssignedPOI = poi;
				break;
			}
		}
	}
	
	@Override
	public void fillExtraDetails(Element metaData) {
		
		// read the vias of the route
		Element el = metaData.getFirstChildElement("via", AIT_Namespace);
		// Without a via element, ViaId keeps its earlier value.
		if(el != null)
			ViaId = el.getValue();
	}

}

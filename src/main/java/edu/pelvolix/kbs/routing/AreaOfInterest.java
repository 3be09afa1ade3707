package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Polygon;

import edu.pelvolix.kbs.geo.GeoUtil;

import nu.xom.Element;

/**
 * Area of Interest.
 */
public class AreaOfInterest extends FeatureOfInterest {


    /**
     * The Area polygon.
     */
    public Polygon Area;

    /**
     * Instantiates a new area of interest.
     *
     * @param poiId the POI id
     * @param name  the name
     * @param pointX the point's X-Coordinate
     * @param pointY the point's Y-Coordinate
     * @param geoID the SRID of the coordinate
     */
    public AreaOfInterest(String poiId, String name, String pointX, String pointY, int geoID) {
        // Area is left null here, and the inherited getPolygon returns null whatever Area holds.
        this.Name = name;
        this.Id = poiId;
        this.mLocPoint = GeoUtil.createPoint(pointX, pointY, geoID,false);
    }


    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.FeatureOfInterest#serializeToElement(java.lang.String)
     */
    @Override
    public Element serializeToElement(String alternateName) {
        // The output is exactly the base element, so Area never appears in the serialized form.
        return super.serializeToElement(alternateName);
    }

}

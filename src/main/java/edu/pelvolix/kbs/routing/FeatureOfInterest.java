package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import edu.pelvolix.kbs.geo.GeoUtil;

import nu.xom.Attribute;
import nu.xom.Element;

/**
 * Feature of Interest.
 */
public abstract class FeatureOfInterest implements IFeatureOfInterest {

    /**
     * The GML point.
     */
    public Point mLocPoint;

    /**
     * The label for the POI.
     */
    public static String DefaultNamesPOI = "tuw:poi";

    /**
     * The label for the POI id.
     */
    public static String DefaultNamesId = "id";

    /**
     * The label for the POI name.
     */
    public static String DefaultNamesName = "tuw:name";

    /**
     * The label for the POI description.
     */
    public static String DefaultNamesDesc = "tuw:desc";

    /**
     * The POI's unique Id.
     */
    public String Id;

    /**
     * The POI's name.
     */
    public String Name;

    /**
     * The POI description.
     */
    public String Description;

    /**
     * The distance.
     */
    public int Distance;

    /**
     * true, if the POI is referenced by a Route.
     */
    public boolean RouteAssigned;

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.IFeatureOfInterest#getPoint()
     */
    public Point getPoint() {
        return mLocPoint;

    }

    /**
     * Gets the point x.
     *
     * @return the point x
     */
    public double getPointX() {
        // Requires mLocPoint to be set; a POI built without a point throws NullPointerException
        // here and in getPointY.
        return mLocPoint.getX();
    }

    /**
     * Gets the point y.
     *
     * @return the point y
     */
    public double getPointY() {
        return mLocPoint.getY();
    }

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.IFeatureOfInterest#getLine()
     */
    public LineString getLine() {
        // The base class has no line, polygon or generic geometry, so callers of these three
        // getters must handle null.
        return null;
    }

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.IFeatureOfInterest#getPolygon()
     */
    public Polygon getPolygon() {
        return null;
    }

    /* (non-Javadoc)
     * @see edu.pelvolix.kbs.routing.IFeatureOfInterest#getGeometry()
     */
    public Geometry getGeometry() {
        return null;
    }


    /**
     * Serialize POI to element.
     *
     * @param alternateName the alternate name, if the name is empty
     * @return the element
     */
    public Element serializeToElement(String alternateName) {
        // The "tuw:" prefix in the qualified name is bound to TU_Namespace by XOM, and the same
        // holds for every child element below.
        Element root = new Element(DefaultNamesPOI, RouteResults.TU_Namespace);
        Attribute id = new Attribute(DefaultNamesId, Id);
        root.addAttribute(id);
        Element name = new Element(DefaultNamesName, RouteResults.TU_Namespace);
        // A null or empty Name falls back to alternateName, so the name element is always emitted.
        if (Name == null || Name.length() == 0) {
            name.appendChild(alternateName);
        } else {
            name.appendChild(Name);
        }
        root.appendChild(name);
        // Only null suppresses the element; an empty Description still yields an empty tuw:desc.
        if (Description != null) {
            Element desc = new Element(DefaultNamesDesc, RouteResults.TU_Namespace);
            desc.appendChild(Description);
            root.appendChild(desc);
        }
        // The point carries the POI id as its own id attribute.
        Element pt = new Element("gml:Point", GeoUtil.GML_Namespace);
        root.appendChild(pt);
        Attribute ptid = new Attribute("id", Id);
        pt.addAttribute(ptid);
        Element pos = new Element("gml:pos", GeoUtil.GML_Namespace);
        // gml:pos takes space-separated coordinates in stored order, while toCoord and toString
        // use a comma.
        String coord = GeoUtil.pointToCoord(this.mLocPoint, false, ' ');
        pos.appendChild(coord);
        pt.appendChild(pos);
        return root;
    }


    /**
     * Gets the  POI coordinate as string.
     *
     * @param switchXY switch x and y coordinate
     * @return the coordinate string
     */
    public String toCoord(boolean switchXY) {
        return GeoUtil.pointToCoord(mLocPoint, switchXY, ',');
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A null Id or Name prints as "null".
        return Id + "; " + Name + "; " + this.toCoord(false);
    }

}

package edu.pelvolix.kbs.routing;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * The Interface IFeatureOfInterest.
 */
public interface IFeatureOfInterest {
    /**
     * Gets the point.
     *
     * @return the point
     */
    public Point getPoint();

    /**
     * Gets the line.
     *
     * @return the line
     */
    public LineString getLine();

    /**
     * Gets the polygon.
     *
     * @return the polygon
     */
    public Polygon getPolygon();

    /**
     * Gets the geometry.
     *
     * @return the geometry
     */
    public Geometry getGeometry();
}

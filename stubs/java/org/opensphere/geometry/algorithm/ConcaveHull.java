/*
 * Stand-in for the concave hull class of an outside geometry library that no package registry
 * serves. It offers only what this project calls: the constructor and getConcaveHull(). The hull
 * is built from JTS 1.13's own pieces: the Delaunay triangles of the input's points whose edges
 * are all no longer than the threshold, united into one geometry.
 */
package org.opensphere.geometry.algorithm;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.triangulate.DelaunayTriangulationBuilder;

public class ConcaveHull
{
	private GeometryCollection mGeometries;
	private double mThreshold;

	public ConcaveHull(GeometryCollection geometries, double threshold)
	{
		mGeometries = geometries;
		mThreshold = threshold;
	}

	/**
	 * The union of the Delaunay triangles whose edges are no longer than the threshold; the
	 * convex hull when the points form no such triangle.
	 */
	public Geometry getConcaveHull()
	{
		GeometryFactory factory = mGeometries.getFactory();
		DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
		builder.setSites(mGeometries);
		Geometry triangles = builder.getTriangles(factory);

		List<Geometry> kept = new ArrayList<Geometry>();
		for (int i = 0; i < triangles.getNumGeometries(); i++)
		{
			Geometry triangle = triangles.getGeometryN(i);
			if (longestEdge(triangle.getCoordinates()) <= mThreshold)
			{
				kept.add(triangle);
			}
		}
		if (kept.isEmpty())
		{
			return mGeometries.convexHull();
		}
		return factory.buildGeometry(kept).union();
	}

	private static double longestEdge(Coordinate[] ring)
	{
		double longest = 0;
		for (int i = 1; i < ring.length; i++)
		{
			longest = Math.max(longest, ring[i - 1].distance(ring[i]));
		}
		return longest;
	}
}

package globe;

import app.gl.MeshData;

import coords.CoordinateSystem;

import core.Point3;
import core.Vector3;

import geometry.Bounds;

import screen.ScreenProjector;

/**
 * The shape of the map in world space: a sphere or a flat plane.
 */
public interface MapModel {

    /** World units per unit of view height at zoom 0 (the eye distance at zoom 0). */
    float computeGroundResolution(float viewWidth, float viewHeight, int tileSize);

    /** The ground area (longitude and latitude) the points enclose. */
    Bounds boundsOf(Point3[] points);

    /** The ray parameters t, ascending, where origin + t * direction meets the surface. */
    double[] intersectRay(Point3 origin, Vector3 direction, boolean nearestOnMiss);

    /** The far plane distance for the eye at from looking at to. */
    float computeMaxDepth(Point3 from, Point3 to, float tilt, double factor);

    /**
     * Converts between ground coordinates and this model's world space.
     */
    CoordinateSystem getProjector();

    /**
     * When true, x repeats around the world and wrapPoint brings points back into one copy.
     */
    boolean isWrapping();

    Point3 wrapPoint(Point3 point);

    /** The mesh of the whole surface. */
    MeshData buildMesh();

    /** The centre the camera turns about for a point. */
    Point3 getRotationCentre(Point3 point);

    /** The outline of the visible surface around the eye. */
    Point3[] getGroundPolygon(Point3 eye);

    /** The point moved onto the surface. */
    Point3 clampToSurface(Point3 point);

    float getPixelRatio();

    /**
     * How many pieces a tile mesh at the level is split into; 1 means none.
     */
    int subdivisionsFor(ScreenProjector screen, int level, int maxLevel);

    /** The near plane distance for the eye at from looking at to. */
    float computeCameraDistance(Point3 from, Point3 to, float tilt);
}

package globe;

import app.gl.MatrixMath;
import app.gl.MeshData;

import coords.CoordinateSystem;

import core.GroundPoint;
import core.MutableLatLng;
import core.MutablePoint3;
import core.Point3;
import core.RenderSettings;
import core.Vector3;

import geometry.Bounds;

import screen.ScreenProjector;

/**
 * The flat map: Mercator on the plane z = 0, x east and y north, the equator as long as the
 * sphere's (2 pi 500000), wrapping at the date line. Resolution and clip planes are the sphere's.
 */
public class MercatorProjection extends SphereProjection {
    /**
     * The sphere's radius, so half the world width is pi * 500000, about 1.57 million units.
     */
    private static final double RADIUS = 500000.0;
    private static final double HALF_WIDTH = Math.PI * RADIUS;

    private final CoordinateSystem projector = new Flat();

    /** The flat model needs neither the layout projector nor the settings RendererFactory gives. */
    public MercatorProjection(ScreenProjector screen, RenderSettings settings) {
    }

    @Override
    public Bounds boundsOf(Point3[] points) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point3 point : points) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        // Across the date line (or wider than the world) the whole width is in view.
        if (minX < -HALF_WIDTH || maxX > HALF_WIDTH) {
            minX = -HALF_WIDTH;
            maxX = HALF_WIDTH;
        }
        // x over the radius is longitude in radians; e.g. x = HALF_WIDTH gives 180 degrees.
        return new Bounds(Math.toDegrees(minX / RADIUS), Math.toDegrees(maxX / RADIUS), latitude(minY), latitude(maxY));
    }

    @Override
    public double[] intersectRay(Point3 origin, Vector3 direction, boolean nearestOnMiss) {
        // A ray parallel to the plane never meets it, so no parameter is returned; nearestOnMiss
        // is not used here.
        if (direction.z == 0) {
            return new double[0];
        }
        // Solves origin.z + t * direction.z = 0; t is negative when the plane lies behind the
        // origin.
        return new double[] { -origin.z / direction.z };
    }

    @Override
    public CoordinateSystem getProjector() {
        return projector;
    }

    @Override
    public boolean isWrapping() {
        return true;
    }

    @Override
    public Point3 wrapPoint(Point3 point) {
        // Shifts x by whole world widths into -HALF_WIDTH up to but not including HALF_WIDTH; e.g.
        // 0.6 widths becomes -0.4 widths, and the east edge maps to the west edge.
        double x = point.x - 2 * HALF_WIDTH * Math.floor((point.x + HALF_WIDTH) / (2 * HALF_WIDTH));
        return new Point3(x, point.y, point.z);
    }

    /** One quad over the square world, textured 0..1. */
    @Override
    public MeshData buildMesh() {
        MeshData.MeshBuilder builder = MeshData.create(4, 4, 4, 2);
        for (int corner = 0; corner < 4; corner++) {
            // u is bit 0 and v bit 1, so corners 0 to 3 are south-west, south-east, north-west,
            // north-east.
            int u = corner & 1, v = corner >> 1;
            builder.addVertex((2 * u - 1) * HALF_WIDTH, (2 * v - 1) * HALF_WIDTH, 0);
            builder.addNormal(0, 0, 1);
            // v is flipped so the image's top row, at texture v 0, lands on the north edge.
            builder.addTexCoord(u, 1 - v);
        }
        // Both triangles run counter-clockwise seen from +z, the side the normal faces.
        builder.addIndices(0, 1, 2);
        builder.addIndices(1, 3, 2);
        return builder.build();
    }

    @Override
    public Point3 getRotationCentre(Point3 point) {
        return new Point3(point.x, point.y, 0);
    }

    /** 36 points one world width around the ground under the eye. */
    @Override
    public Point3[] getGroundPolygon(Point3 eye) {
        Point3[] result = new Point3[36];
        for (int j = 0; j < 36; j++) {
            // Negative angles run the ring clockwise seen from above, one point every 10 degrees.
            double angle = -Math.toRadians(j * 10);
            result[j] = new Point3(eye.x + Math.cos(angle) * 2 * HALF_WIDTH, eye.y + Math.sin(angle) * 2 * HALF_WIDTH, 0);
        }
        return result;
    }

    @Override
    public Point3 clampToSurface(Point3 point) {
        return new Point3(point.x, point.y, 0);
    }

    /** Mercator tiles are flat here: no subdivision. */
    @Override
    public int subdivisionsFor(ScreenProjector screen, int level, int maxLevel) {
        return 1;
    }

    private static double latitude(double y) {
        // Inverse of the Mercator y in toWorld: y = 0 gives latitude 0, and large y approaches 90
        // without reaching it.
        return Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
    }

    /** Ground to the Mercator plane; heights scaled like the sphere's. */
    private static class Flat implements CoordinateSystem {
        /**
         * The sphere's radius over the Earth's equatorial radius in metres, so heights shrink by
         * the same ratio as the ground.
         */
        private static final double HEIGHT_SCALE = RADIUS / 6378137.0;

        @Override
        public void toWorld(double lon, double lat, double height, MutablePoint3 out) {
            // At plus or minus 90 degrees latitude the log is infinite, so y grows without bound
            // near the poles.
            out.set(Math.toRadians(lon) * RADIUS,
                    Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * RADIUS,
                    height * HEIGHT_SCALE);
        }

        @Override
        public GroundPoint toGround(Point3 point) {
            MutableLatLng latLng = new MutableLatLng();
            toLatLng(point.x, point.y, point.z, latLng);
            // Dividing by the scale turns the height back into metres, undoing toWorld.
            return new GroundPoint(latLng.lon, latLng.lat, point.z / HEIGHT_SCALE);
        }

        /** The longitude is wrapped into -180..180. */
        @Override
        public void toLatLng(double x, double y, double z, MutableLatLng out) {
            double lon = Math.toDegrees(x / RADIUS);
            // e.g. 190 degrees becomes -170, and 180 itself becomes -180.
            out.lon = lon - 360 * Math.floor((lon + 180) / 360);
            out.lat = latitude(y);
        }

        @Override
        public double[] localFrame(Point3 point) {
            double[] m = new double[16];
            // The ground is flat, so the local frame is the identity everywhere.
            MatrixMath.setIdentity(m, 0);
            return m;
        }

        @Override
        public double[] translation(Point3 a, Point3 b, double u) {
            double[] m = new double[16];
            // Moves fraction u of the way from a to b; u = 0.5 moves halfway.
            MatrixMath.setTranslate(m, (b.x - a.x) * u, (b.y - a.y) * u, (b.z - a.z) * u);
            return m;
        }

        @Override
        public Vector3 normalAt(Point3 point) {
            return new Vector3(0, 0, 1);
        }

        @Override
        public void normalAt(double x, double y, double z, MutablePoint3 out) {
            out.set(0, 0, 1);
        }

        @Override
        public double distance(Point3 a, Point3 b) {
            return new Vector3(a, b).length();
        }

        /** The angle the distance would span on the sphere of the same equator. */
        @Override
        public double angleBetween(Point3 a, Point3 b) {
            return distance(a, b) / RADIUS;
        }
    }
}

/*
 * Places longitude, latitude and height on a sphere through spherical coordinates and inverts them
 * with atan2, builds the east-north-up frame at a point, rotates about the centre to move between
 * points, and measures distance as arc length. heightScale ties metres to world units; with
 * earthRadius 4 and radius 2 it is 0.5.
 */
package coords;

import app.gl.MatrixMath;

import core.GroundPoint;
import core.MutableLatLng;
import core.MutablePoint3;
import core.Point3;
import core.Vector3;

/**
 * The ground on a sphere centred at the origin, the north pole on +z and longitude 0 on +x.
 * Heights are scaled like the radius: one earth radius of height is one sphere radius.
 */
public class SphereProjector implements CoordinateSystem {
    private final double radius;
    private final double heightScale;

    public SphereProjector(double earthRadius, double radius) {
        this.radius = radius;
        this.heightScale = radius / earthRadius;
    }

    @Override
    public void toWorld(double lon, double lat, double height, MutablePoint3 out) {
        // In that example, height 2 gives r = 2 + 2 * 0.5 = 3; lat 0, lon 90 then lands at (0, 3,
        // 0).
        double r = radius + height * heightScale;
        double phi = Math.toRadians(lat);
        double lambda = Math.toRadians(lon);
        out.set(r * Math.cos(phi) * Math.cos(lambda), r * Math.cos(phi) * Math.sin(lambda), r * Math.sin(phi));
    }

    @Override
    public GroundPoint toGround(Point3 point) {
        MutableLatLng latLng = new MutableLatLng();
        toLatLng(point.x, point.y, point.z, latLng);
        double length = Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z);
        // Inverts the radius step: length 3 gives (3 - 2) / 0.5 = 2 metres.
        return new GroundPoint(latLng.lon, latLng.lat, (length - radius) / heightScale);
    }

    @Override
    public void toLatLng(double x, double y, double z, MutableLatLng out) {
        out.lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
        out.lon = Math.toDegrees(Math.atan2(y, x));
    }

    @Override
    public double[] localFrame(Point3 point) {
        double lambda = Math.atan2(point.y, point.x);
        double phi = Math.atan2(point.z, Math.sqrt(point.x * point.x + point.y * point.y));
        double sinLon = Math.sin(lambda), cosLon = Math.cos(lambda);
        double sinLat = Math.sin(phi), cosLat = Math.cos(phi);
        // At lat 0, lon 0 the columns are east (0, 1, 0), north (0, 0, 1) and up (1, 0, 0).
        return new double[] {
                -sinLon, cosLon, 0, 0,
                -sinLat * cosLon, -sinLat * sinLon, cosLat, 0,
                cosLat * cosLon, cosLat * sinLon, sinLat, 0,
                0, 0, 0, 1
        };
    }

    /**
     * A rotation about the centre by the fraction u of the angle from a to b.
     */
    @Override
    public double[] translation(Point3 a, Point3 b, double u) {
        double[] m = new double[16];
        // setRotate turns clockwise about its axis, so b x a turns a toward b.
        Vector3 axis = Vector3.cross(new Vector3(b.x, b.y, b.z), new Vector3(a.x, a.y, a.z));
        // Equal or opposite directions, or a point at the centre, give no axis, so the identity is
        // returned.
        if (axis.length() == 0) {
            MatrixMath.setIdentity(m, 0);
            return m;
        }
        axis = axis.normalize();
        MatrixMath.setRotate(m, axis.x, axis.y, axis.z, Math.toDegrees(angleBetween(a, b) * u));
        return m;
    }

    @Override
    public Vector3 normalAt(Point3 point) {
        return new Vector3(point.x, point.y, point.z).normalize();
    }

    @Override
    public void normalAt(double x, double y, double z, MutablePoint3 out) {
        double length = Math.sqrt(x * x + y * y + z * z);
        out.set(x / length, y / length, z / length);
    }

    @Override
    public double distance(Point3 a, Point3 b) {
        // Uses the sphere radius, not the points' lengths, so heights do not lengthen the arc.
        return angleBetween(a, b) * radius;
    }

    @Override
    public double angleBetween(Point3 a, Point3 b) {
        Vector3 va = new Vector3(a.x, a.y, a.z);
        Vector3 vb = new Vector3(b.x, b.y, b.z);
        // atan2 of the cross length and the dot product gives an angle from 0 to pi that stays
        // accurate for nearly equal directions.
        return Math.atan2(Vector3.cross(va, vb).length(), Vector3.dot(va, vb));
    }
}

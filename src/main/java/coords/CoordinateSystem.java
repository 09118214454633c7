package coords;

import core.GroundPoint;
import core.MutableLatLng;
import core.MutablePoint3;
import core.Point3;
import core.Vector3;

/**
 * Converts between the ground (longitude and latitude in degrees, height in metres) and the
 * world space of a map model.
 */
public interface CoordinateSystem {

    /**
     * Allocates a new Point3 per call. The out-parameter form avoids that in loops.
     */
    default Point3 toWorld(GroundPoint ground) {
        MutablePoint3 out = new MutablePoint3();
        toWorld(ground.x, ground.y, ground.z, out);
        return new Point3(out.x, out.y, out.z);
    }

    /**
     * Writes into out, so per-vertex callers can reuse one point.
     */
    void toWorld(double lon, double lat, double height, MutablePoint3 out);

    GroundPoint toGround(Point3 point);

    void toLatLng(double x, double y, double z, MutableLatLng out);

    /**
     * The rotation from the local frame at the point to world space, column-major with no
     * translation: columns east, north and up.
     */
    double[] localFrame(Point3 point);

    /**
     * The matrix that moves from a to b by the fraction u of the way; u = 1 takes a to b.
     */
    double[] translation(Point3 a, Point3 b, double u);

    /** The unit surface normal under the point. */
    Vector3 normalAt(Point3 point);

    /**
     * Callers pass the same point as input and out, so implementations must read only the
     * arguments before writing.
     */
    void normalAt(double x, double y, double z, MutablePoint3 out);

    /** The distance along the surface between both points, in world units. */
    double distance(Point3 a, Point3 b);

    /** The angle in radians the points are apart, as seen from the model's centre. */
    double angleBetween(Point3 a, Point3 b);
}

/*
 * Immutable vector whose operations each return a new instance, including normalize, which divides
 * each component by the length.
 */
package core;

/**
 * A direction or offset in world space.
 */
public class Vector3 {
    public final double x;
    public final double y;
    public final double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The vector from {@code from} to {@code to}. */
    public Vector3(Point3 from, Point3 to) {
        this(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    public Vector3(Vector3 other) {
        this(other.x, other.y, other.z);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 normalize() {
        double length = length();
        // A zero vector has length 0, so every component comes out NaN.
        return new Vector3(x / length, y / length, z / length);
    }

    public static double dot(Vector3 a, Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static Vector3 cross(Vector3 a, Vector3 b) {
        // Right-handed and order-sensitive: cross((1,0,0), (0,1,0)) is (0,0,1), and swapping the
        // arguments negates it.
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}

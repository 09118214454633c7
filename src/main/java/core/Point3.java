/*
 * Immutable world point whose equality compares all three coordinates exactly.
 */
package core;

/**
 * A point in world space.
 */
public class Point3 {
    public final double x;
    public final double y;
    public final double z;

    public Point3() {
        this(0, 0, 0);
    }

    public Point3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3(Point3 other) {
        this(other.x, other.y, other.z);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Point3)) return false;
        Point3 p = (Point3) other;
        // Exact double comparison: coordinates reached by different arithmetic may not match.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // 961 is 31 squared, weighting x, y and z like a three-field hash.
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}

package core;

/**
 * A point on the ground: x is the longitude, y the latitude (degrees) and z the height (metres),
 * or x and y in the layout plane.
 */
public class GroundPoint {
    public final double x;
    public final double y;
    public final double z;

    public GroundPoint(double x, double y) {
        this(x, y, 0);
    }

    public GroundPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public GroundPoint(MutableLatLng latLng) {
        // Height 0. The longitude becomes x and the latitude y.
        this(latLng.lon, latLng.lat);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GroundPoint)) return false;
        GroundPoint p = (GroundPoint) other;
        // Exact double comparison, so a point reached by other arithmetic may not match.
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        // 961 is 31 squared, combining the three fields in base 31.
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}

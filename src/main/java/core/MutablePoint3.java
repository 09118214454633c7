package core;

/**
 * An x, y, z triple filled in place: a position, a normal or a screen point (z = 0).
 */
public class MutablePoint3 {
    public double x;
    public double y;
    public double z;

    /**
     * The two-value form for screen points; z is reset to 0.
     */
    public void set(double x, double y) {
        set(x, y, 0);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

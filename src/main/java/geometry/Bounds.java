/*
 * Axis-aligned box with inclusive edges, built from explicit limits or as the tightest box around
 * ground points; the getters just return the stored limits.
 */
package geometry;

import core.GroundPoint;

/**
 * An axis-aligned box on the ground or in the layout plane; edges count as inside.
 */
public class Bounds {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** The smallest box holding all the points. */
    public Bounds(GroundPoint[] points) {
        // Limits start inverted so the first point sets each one; with an empty array the box
        // stays inverted (min MAX_VALUE, max -MAX_VALUE), so contains finds no point inside it.
        double x1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
        for (GroundPoint p : points) {
            x1 = Math.min(x1, p.x);
            x2 = Math.max(x2, p.x);
            y1 = Math.min(y1, p.y);
            y2 = Math.max(y2, p.y);
        }
        minX = x1;
        maxX = x2;
        minY = y1;
        maxY = y2;
    }

    public double getX1() {
        return minX;
    }

    public double getX2() {
        return maxX;
    }

    public double getY1() {
        return minY;
    }

    public double getY2() {
        return maxY;
    }

    /**
     * Each edge of other must lie within this box; sharing an edge still counts as contained.
     */
    public boolean contains(Bounds other) {
        return other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY;
    }

    public boolean contains(GroundPoint point) {
        return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY;
    }

    /**
     * Overlap test per axis; boxes that only touch, such as maxX 5 against minX 5, still
     * intersect.
     */
    public boolean intersects(Bounds other) {
        return other.minX <= maxX && other.maxX >= minX && other.minY <= maxY && other.maxY >= minY;
    }
}

package mesh;

import core.Point3;

/**
 * A tile chosen for the view (zoom, x, y in the slippy-map scheme), its rank (lower draws
 * sooner), the tree that chose it and its world corners.
 */
public class Placement {
    public final Object owner;
    public final float rank;
    public final int zoom;
    public final int x;
    public final int y;
    public final Box bounds;

    public Placement(Object owner, float rank, int zoom, int x, int y, Point3[] corners) {
        this.owner = owner;
        this.rank = rank;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.bounds = new Box(corners);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Placement)) return false;
        Placement p = (Placement) other;
        return zoom == p.zoom && x == p.x && y == p.y;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    /** World points that enclose a tile. */
    public static class Box {
        private final Point3[] corners;

        Box(Point3[] corners) {
            this.corners = corners;
        }

        /**
         * False when every corner lies outside one plane of the clip volume (frustum: world to
         * clip); the eye is where the view is seen from.
         */
        public boolean isVisible(double[] frustum, Point3 eye) {
            // One counter per side of the clip volume: -w and +w on x, then y, then z.
            int[] outside = new int[6];
            for (Point3 c : corners) {
                double[] clip = new double[4];
                for (int row = 0; row < 4; row++) {
                    // The frustum is column-major, as in OpenGL: row r of the product reads
                    // elements r, 4 + r, 8 + r and 12 + r.
                    clip[row] = frustum[row] * c.x + frustum[4 + row] * c.y + frustum[8 + row] * c.z + frustum[12 + row];
                }
                for (int axis = 0; axis < 3; axis++) {
                    if (clip[axis] < -clip[3]) outside[axis * 2]++;
                    if (clip[axis] > clip[3]) outside[axis * 2 + 1]++;
                }
            }
            for (int count : outside) {
                // A box is dropped only when all corners are past the same plane; corners spread
                // over different planes keep it, even if it is out of view.
                if (count == corners.length) return false;
            }
            return true;
        }
    }
}

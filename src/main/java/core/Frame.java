package core;

import app.gl.GeoConstants;
import app.gl.MatrixMath;

/**
 * A snapshot of the camera for one frame.
 */
public class Frame {
    public final Point3 eye;
    public final Point3 target;
    /** The camera's up vector, which points along the view heading on the ground. */
    public final Vector3 up;
    /** World to eye, column-major. */
    public final double[] viewMatrix;
    /** Eye to clip, column-major. */
    public final float[] projectionMatrix;
    /** World to clip (projection x view), column-major: the view frustum. */
    public final double[] frustum = new double[16];
    /** Eye axes in world space (the rotation of the inverse view), so quads can face the screen. */
    public final double[] modelMatrix = new double[16];
    /** Heading in degrees. */
    public final float bearing;
    public final float tilt;
    public final float zoom;
    public final float cameraDistance;
    public final float maxDepth;
    /**
     * Pixels per world unit at the target: 256-pixel tiles, 2^zoom of them along the equator
     * (see GeoConstants.tileScale).
     */
    public final float unitSize;

    public Frame(Point3 eye, Point3 target, Vector3 up, double[] view, float[] proj, float heading,
                 float tilt, float zoom, float cameraDistance, float maxDepth) {
        this.eye = eye;
        this.target = target;
        this.up = up;
        // Copied, so later changes to the caller's arrays do not reach this snapshot.
        this.viewMatrix = view.clone();
        this.projectionMatrix = proj.clone();
        this.bearing = heading;
        this.tilt = tilt;
        this.zoom = zoom;
        this.cameraDistance = cameraDistance;
        this.maxDepth = maxDepth;
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                // For a rotation the transpose is the inverse, giving the eye's axes in world
                // space. The translation stays zero.
                modelMatrix[column * 4 + row] = view[row * 4 + column];
            }
        }
        modelMatrix[15] = 1;
        double[] projection = new double[16];
        // The float projection is widened so the product keeps the view's double precision.
        MatrixMath.toDoubles(projection, 0, proj, 0);
        // Projection times view, so a world point goes through the view first.
        MatrixMath.multiplyMatrices(frustum, 0, projection, 0, view, 0);
        // Doubles with each zoom step: zoom 3 is 8 times zoom 0.
        unitSize = (float)(Math.pow(2, zoom) * 256 * GeoConstants.tileScale
                / (2 * GeoConstants.FRUSTUM_SCALE * 500000.0));
    }
}

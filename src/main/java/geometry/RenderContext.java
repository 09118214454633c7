package geometry;

import coords.CoordinateSystem;
import core.Frame;

/**
 * What a layer update sees: the ground area in view, the camera and the world's coordinates.
 */
public class RenderContext {
    public final Bounds bounds;
    public final Frame frame;
    public final CoordinateSystem coordinates;

    /**
     * Keeps the given references as they are; none is checked for null.
     */
    public RenderContext(Bounds bounds, Frame frame, CoordinateSystem coordinates) {
        this.bounds = bounds;
        this.frame = frame;
        this.coordinates = coordinates;
    }
}

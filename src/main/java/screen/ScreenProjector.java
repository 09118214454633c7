package screen;

import core.GroundPoint;
import geometry.Bounds;

/**
 * Maps ground longitude and latitude (degrees) to the plane the layers lay out their data in,
 * and back.
 */
public interface ScreenProjector {

    GroundPoint toLayout(GroundPoint ground);

    GroundPoint fromLayout(double x, double y);

    /** The layout plane's extent: the whole ground laid out. */
    default Bounds getBounds() {
        // The box of the points takes min and max, so the result holds even when a projector flips
        // an axis.
        return new Bounds(new GroundPoint[] { toLayout(new GroundPoint(-180, -90)), toLayout(new GroundPoint(180, 90)) });
    }
}

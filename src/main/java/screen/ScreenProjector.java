package screen;

import core.GroundPoint;

/**
 * Maps ground longitude and latitude (degrees) to the plane the layers lay out their data in,
 * and back.
 */
public interface ScreenProjector {

    GroundPoint toLayout(GroundPoint ground);

    GroundPoint fromLayout(double x, double y);
}

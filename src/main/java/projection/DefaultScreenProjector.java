/*
 * Identity layout projection: ground longitude and latitude pass through unchanged as layout x and
 * y, and every instance equals every other.
 */
package projection;

import core.GroundPoint;
import screen.ScreenProjector;

/**
 * The layout plane is longitude (x) and latitude (y) in degrees itself.
 */
public class DefaultScreenProjector implements ScreenProjector {

    @Override
    public GroundPoint toLayout(GroundPoint ground) {
        return new GroundPoint(ground.x, ground.y);
    }

    @Override
    public GroundPoint fromLayout(double x, double y) {
        return new GroundPoint(x, y);
    }

    /**
     * All instances compare equal, which agrees with the class-constant hash code below.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DefaultScreenProjector;
    }

    @Override
    public int hashCode() {
        return DefaultScreenProjector.class.hashCode();
    }
}

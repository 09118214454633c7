package app.core;

import geometry.Bounds;

/**
 * How far the camera may go: the layout area its target stays in (null: anywhere), the pitch
 * and zoom ranges, and whether it may turn.
 */
public class ViewConstraints {
    /**
     * Tilt runs from 30 to 90 and zoom from 0 to 19; both use ZoomLimits.
     */
    private final ZoomLimits tiltLimits = new ZoomLimits(30, 90);
    private final ZoomLimits zoomLimits = new ZoomLimits(0, 19);

    public Bounds getBounds() {
        // Always null: the target may go anywhere.
        return null;
    }

    public ZoomLimits getTiltLimits() {
        return tiltLimits;
    }

    public ZoomLimits getZoomLimits() {
        return zoomLimits;
    }

    public boolean isHeadingChangeAllowed() {
        return true;
    }

    public boolean isRotationEnabled() {
        return true;
    }
}

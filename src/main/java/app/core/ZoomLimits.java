package app.core;

/**
 * The lowest and highest value a zoom level or a tilt may take.
 */
public class ZoomLimits {
    public final float min;
    public final float max;

    /**
     * min is not checked against max.
     */
    public ZoomLimits(float min, float max) {
        this.min = min;
        this.max = max;
    }
}

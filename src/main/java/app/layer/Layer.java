package app.layer;

import coords.CoordinateSystem;
import core.MapConfig;

/**
 * Map data the renderer draws through a layer renderer of its kind.
 */
public abstract class Layer {
    /** The map the layer was added to (FeatureSource sets it). */
    public MapConfig context;
    /**
     * Volatile so a system set on one thread is seen on another without locking.
     */
    protected volatile CoordinateSystem coordinateSystem;

    public boolean isEnabled() {
        return true;
    }

    public boolean isVisibleAt(float zoom) {
        return true;
    }

    public MapConfig getContext() {
        return context;
    }

    public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /** Tells the map's renderer that the layer's contents changed. */
    protected void changed() {
        // A layer not yet added to a map tells no renderer of its changes.
        if (context != null) {
            context.mapHost.getRenderer().onLayerChanged(this);
        }
    }
}

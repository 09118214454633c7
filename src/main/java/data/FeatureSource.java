package data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.layer.Feature;
import app.layer.Layer;
import app.polygon.PolygonLayer;
import coords.CoordinateSystem;
import core.MapConfig;
import projection.DefaultScreenProjector;
import screen.ScreenProjector;
import tilesources.TileSource;

/**
 * The layers of one map, the base layer first; the workers read them while the app adds more.
 */
public class FeatureSource {
    private final MapConfig config;
    /**
     * Copy-on-write, so workers loop over a stable snapshot while the app adds layers.
     */
    private final List layers = new CopyOnWriteArrayList();
    private final ScreenProjector projector = new DefaultScreenProjector();

    public FeatureSource(MapConfig config) {
        this.config = config;
    }

    public List getLayers() {
        return layers;
    }

    /** The layers drawn from tiles. */
    public List getFeatures() {
        // A new list per call, in layer order, with the base layer first when one is set.
        List features = new ArrayList();
        for (Object layer : layers) {
            if (layer instanceof Feature) {
                features.add(layer);
            }
        }
        return features;
    }

    public ScreenProjector getProjector() {
        return projector;
    }

    /** The world coordinates the layers are drawn in. */
    public CoordinateSystem getCamera() {
        // Reads mapHost, so this must not be called while MapConfig is being built.
        return config.mapHost.getRendererState();
    }

    /** The tiles of the base layer, or null when it has none. */
    public TileSource getTileSource() {
        Layer base = config.activeLayer.get();
        // instanceof is false for null, so a missing base layer also gives null.
        return base instanceof PolygonLayer ? ((PolygonLayer) base).getTileSource() : null;
    }

    public void addLayer(Layer layer) {
        // Attached before it is listed, so a worker never sees a layer without its context and
        // coordinates.
        attach(layer);
        layers.add(layer);
    }

    public void setBaseLayer(Layer layer) {
        attach(layer);
        // Inserted at the front. An earlier base layer stays in the list after it.
        layers.add(0, layer);
        config.activeLayer.set(layer);
    }

    private void attach(Layer layer) {
        // Binds the layer to this map: first the config, then the shared coordinate system.
        layer.context = config;
        layer.setCoordinateSystem(config.mapHost.getRendererState());
    }
}

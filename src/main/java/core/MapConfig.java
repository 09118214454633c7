package core;

import java.util.concurrent.atomic.AtomicReference;

import app.cache.TextureCache;
import app.core.ViewConstraints;
import app.layer.Layer;
import app.map.render.RendererFactory;
import data.FeatureSource;
import gfx.Renderer;
import screen.ScreenProjector;
import texturing.TileTextures;

/**
 * One map: its settings, layers, caches and the renderer built over them.
 */
public class MapConfig {
    public final RenderSettings renderSettings = new RenderSettings();
    public final ViewConstraints viewConstraints = new ViewConstraints();
    /** The layout projector; none set means the default one. */
    public final AtomicReference<ScreenProjector> screenProjector = new AtomicReference<>();
    /** The base layer, the one whose tiles fade in. */
    public final AtomicReference<Layer> activeLayer = new AtomicReference<>();
    public final TileTextures tileCache = new TileTextures();
    /**
     * 1024 * 1024 = 1048576, in whatever unit TextureCache counts.
     */
    public final TextureCache labelStore = new TextureCache(1024 * 1024);
    public final Renderer renderer = new Renderer();
    /**
     * Receives this before mapHost is assigned, so its constructor must not read mapHost.
     */
    public final FeatureSource featureSource = new FeatureSource(this);
    /** Built last: the renderer reads all of the above. */
    public final RendererFactory mapHost = new RendererFactory(this);
}

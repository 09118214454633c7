/*
 * Picks and builds the map renderer from a MapConfig. The constructor tries the configured
 * renderer type and stereo mode; initRenderer returns false only when stereo is asked for but
 * neither the HTC 3D nor the Real 3D classes load, and the constructor then retries with mode 0,
 * which always yields the mono MapRenderer3D. Each initRenderer call builds a fresh map model
 * through createRendererFor.
 */
package app.map.render;

import coords.CoordinateSystem;
import globe.MapModel;
import globe.MercatorProjection;
import globe.SphereProjection;
import core.MapConfig;
import projection.DefaultScreenProjector;
import screen.ScreenProjector;

/**
 * A factory class for generating map renderers.
 */
public class RendererFactory
{
    /**
     * Set by the constructor, since the retry with mode 0 always succeeds, so getRenderer and
     * getRendererState don't see null after construction.
     */
    private MapView        renderer;
    private final MapConfig host;

    public RendererFactory(final MapConfig host)
    {
        this.host = host;

        if (!initRenderer(host.renderSettings.getRendererType(), host.renderSettings.getStereoMode()))
            initRenderer(host.renderSettings.getRendererType(), 0);
    }

    /**
     * Returns a new map model for the specified renderer type.
     *
     * @param rendererType  the renderer type
     * @return              the map model
     */
    public MapModel createRendererFor(final int rendererType)
    {
        final ScreenProjector projector = host.screenProjector.get();
        // A config with no screen projector gets a new DefaultScreenProjector for each model
        // built.
        return createRenderer(rendererType, projector == null ? new DefaultScreenProjector() : projector);
    }

    public MapModel createRenderer(final int rendererType, final ScreenProjector projector)
    {
        MapModel map;

        switch (rendererType)
        {
        // Type 1 gives the sphere model; any other value, including 0, gives the Mercator model.
        case 1:
            map = new SphereProjection();
            break;
        default:
            map = new MercatorProjection(projector, host.renderSettings);
            break;
        }
        return map;
    }

    public MapView getRenderer()
    {
        return renderer;
    }

    public CoordinateSystem getRendererState()
    {
        // Reads through the current renderer's model, so it reflects the last successful
        // initRenderer.
        return renderer.getProjection().getProjector();
    }

    public boolean initRenderer(final int rendererType, final int stereoMode)
    {
        // The model is built before the stereo check, so when stereo is unavailable it is dropped
        // and the previous renderer stays in place.
        final MapModel model = createRendererFor(rendererType);

        // Only mode 1 asks for stereo; every other value takes the mono branch.
        if (stereoMode == 1) // stereo mode requested
        {
            if (StereoRenderer.isHtc3dAvailable() || StereoRenderer.isRealThreeDAvailable())
            {
                renderer = new StereoRenderer(host, model);
                return true;
            }
            return false;
        }
        else
            renderer = new MapRenderer3D(host, model); // mono renderer by default
        return true;
    }
}

package app.markers;

import app.layer.Layer;
import geometry.Bounds;
import geometry.RenderContext;

/**
 * A layer the redraw worker updates for the ground area in view.
 */
public abstract class RouteLayer extends Layer {

    public abstract boolean isVisible();

    public abstract boolean intersects(Bounds bounds);

    /**
     * Called by the redraw worker with the context of the ground area in view.
     */
    public abstract void update(RenderContext context);
}

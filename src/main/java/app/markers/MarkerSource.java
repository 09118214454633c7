package app.markers;

import java.util.Collection;

import geometry.RenderContext;
import screen.ScreenProjector;

/**
 * Sprites laid out on a projection, answered for a query: the layout bounds and the frame (zoom)
 * of the area in view.
 */
public abstract class MarkerSource {
    /**
     * Set once at construction and shared by every query this source answers.
     */
    protected final ScreenProjector projection;

    protected MarkerSource(ScreenProjector projection) {
        this.projection = projection;
    }

    public ScreenProjector getProjection() {
        return projection;
    }

    /** The sprites (drawables.Sprite) to show for the query. */
    public abstract Collection query(RenderContext query);
}

/*
 * Keeps its sprites in a copy-on-write list, so readers can iterate it while addMarker,
 * removeMarker or update change it. With a MarkerSource, update queries it for the view's bounds
 * in layout coordinates and swaps in the whole result. Without a source, isVisible is false. place
 * turns a sprite's layout position into a world point and local frame. Until setCoordinateSystem
 * has run, place does nothing; that call then re-places every current sprite.
 */
package app.markers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import coords.CoordinateSystem;
import core.GroundPoint;
import core.Point3;
import drawables.Sprite;
import geometry.Bounds;
import geometry.RenderContext;
import screen.ScreenProjector;

/**
 * Sprites drawn over the map (the overlay pass), placed at their layout points: those added, or
 * with a source, those it answers for the area in view (the redraw worker updates them).
 */
public class MarkerLayer extends RouteLayer {
    /**
     * Volatile because update replaces the whole list rather than changing it.
     */
    private volatile List sprites = new CopyOnWriteArrayList();
    private final MarkerSource source;

    public MarkerLayer() {
        this(null);
    }

    public MarkerLayer(MarkerSource source) {
        this.source = source;
    }

    public List getSprites() {
        return sprites;
    }

    public boolean isOverlay() {
        return true;
    }

    /**
     * Placed before it is added, so readers never see it without a world position.
     */
    public void addMarker(Sprite sprite) {
        place(sprite);
        sprites.add(sprite);
        changed();
    }

    public void removeMarker(Sprite sprite) {
        sprites.remove(sprite);
        changed();
    }

    @Override
    public boolean isVisible() {
        return source != null;
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return true;
    }

    /** Takes the source's sprites for the view's bounds, laid out. */
    @Override
    public void update(RenderContext view) {
        ScreenProjector projector = context.featureSource.getProjector();
        // The query area spans the layout points of the view's min and max ground corners.
        Bounds layout = new Bounds(new GroundPoint[] { projector.toLayout(new GroundPoint(view.bounds.minX, view.bounds.minY)),
                projector.toLayout(new GroundPoint(view.bounds.maxX, view.bounds.maxY)) });
        List found = new CopyOnWriteArrayList(source.query(new RenderContext(layout, view.frame, view.coordinates)));
        for (Object sprite : found) {
            place((Sprite) sprite);
        }
        // The new list is published only after all its sprites are placed.
        sprites = found;
        changed();
    }

    @Override
    public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
        super.setCoordinateSystem(coordinateSystem);
        for (Object sprite : sprites) {
            place((Sprite) sprite);
        }
    }

    private void place(Sprite sprite) {
        if (coordinateSystem == null) {
            return;
        }
        GroundPoint layout = sprite.getPosition();
        // Layout position to ground through the feature source's projector, then to world through
        // the coordinate system.
        Point3 world = coordinateSystem.toWorld(context.featureSource.getProjector().fromLayout(layout.x, layout.y));
        sprite.place(this, world, coordinateSystem.localFrame(world));
    }
}

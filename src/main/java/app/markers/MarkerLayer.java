package app.markers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.layer.Layer;
import coords.CoordinateSystem;
import core.GroundPoint;
import core.Point3;
import drawables.Sprite;

/**
 * Sprites drawn over the map (the overlay pass), placed at their layout points.
 */
public class MarkerLayer extends Layer {
    private final List sprites = new CopyOnWriteArrayList();

    public List getSprites() {
        return sprites;
    }

    public boolean isOverlay() {
        return true;
    }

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
        Point3 world = coordinateSystem.toWorld(context.featureSource.getProjector().fromLayout(layout.x, layout.y));
        sprite.place(this, world, coordinateSystem.localFrame(world));
    }
}

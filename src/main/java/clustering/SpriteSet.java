/*
 * Keeps sprites in a copy-on-write list, so a query reads a stable snapshot while add or clear run
 * elsewhere, and answers a query by testing each sprite's position against its bounds.
 */
package clustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.markers.MarkerSource;
import drawables.Sprite;
import geometry.RenderContext;
import screen.ScreenProjector;

/**
 * A set of sprites on a projection; a query answers those inside its bounds.
 */
public class SpriteSet extends MarkerSource {
    private final List sprites = new CopyOnWriteArrayList();

    public SpriteSet(ScreenProjector projection) {
        super(projection);
    }

    public void clear() {
        sprites.clear();
    }

    public void add(Sprite sprite) {
        sprites.add(sprite);
    }

    @Override
    public Collection query(RenderContext query) {
        // A fresh list on each call; with no sprites, or none in bounds, it is empty, never null.
        List inside = new ArrayList();
        for (Object sprite : sprites) {
            if (query.bounds.contains(((Sprite) sprite).getPosition())) {
                inside.add(sprite);
            }
        }
        return inside;
    }
}

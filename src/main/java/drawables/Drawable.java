package drawables;

import app.layer.Layer;
import core.Point3;
import model.MarkerStyle;
import overlay.Renderer;

/**
 * Something on the map the user can pick.
 */
public interface Drawable {

    /**
     * The icon the item is drawn with, and the one the picking pass draws it in.
     */
    MarkerStyle getIcon();

    Layer getLayer();

    /** The point the item is anchored at, for a pick at the given world point. */
    Point3 getAnchor(Point3 picked);

    /** What shows when the item is selected, or null. */
    Renderer getRenderer();

    /** Lower orders come first. */
    int getZOrder();
}

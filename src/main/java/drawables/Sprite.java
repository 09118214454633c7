package drawables;

import app.layer.Layer;
import core.GroundPoint;
import core.Point3;
import items.LabelItem;
import model.MarkerStyle;
import overlay.Renderer;
import styles.SpriteRender;

/**
 * A marker: an icon at a ground point (layout x, y), with an optional renderer shown when it is
 * selected and the app's data.
 */
public class Sprite implements Drawable, LabelItem {
    private final GroundPoint position;
    private final Renderer renderer;
    private final SpriteRender render;
    public final Object data;
    /**
     * State and layout are made once and changed in place, so callers keep holding the same
     * objects.
     */
    private final State state = new State();
    private final Layout layout = new Layout();
    private Layer layer;

    public Sprite(GroundPoint position, Renderer renderer, SpriteRender render, Object data) {
        this.position = position;
        this.renderer = renderer;
        this.render = render;
        this.data = data;
        // The draw state and the label layout share the render, so the layout is the sprite's
        // pixel size; with a null render it stays 0 by 0.
        state.render = render;
        layout.state = render;
        if (render != null) {
            layout.w = render.width;
            layout.h = render.height;
        }
    }

    public GroundPoint getPosition() {
        return position;
    }

    public State getState() {
        return state;
    }

    public int getZOrder() {
        // Every sprite has the same z order, so none sorts ahead of another.
        return 0;
    }

    /** Puts the sprite on the layer at the world point, with the local frame there. */
    public void place(Layer layer, Point3 world, double[] localFrame) {
        this.layer = layer;
        state.position = world;
        state.rotation = localFrame;
        state.visible = true;
        // The label starts at the sprite's own world point until a placer moves it with
        // setPlacement.
        layout.anchor = world;
    }

    @Override
    public MarkerStyle getIcon() {
        // Throws NullPointerException when the sprite was built without a render.
        return render.style;
    }

    @Override
    public Layer getLayer() {
        return layer;
    }

    @Override
    public Point3 getAnchor(Point3 picked) {
        // The pick point is ignored: the anchor is the world point given to place, and null before
        // place.
        return state.position;
    }

    @Override
    public Renderer getRenderer() {
        return renderer;
    }

    @Override
    public Layout getLayout() {
        return layout;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void setPlacement(Point3 anchor, float angle) {
        layout.anchor = anchor;
        layout.angle = angle;
    }

    /**
     * Where and how the sprite is drawn: world position, local frame (rotation), turn in degrees
     * (offset) and its SpriteRender.
     */
    public static class State {
        public Point3 position;
        public double[] rotation;
        public float offset;
        public boolean visible;
        public Object render;
    }
}

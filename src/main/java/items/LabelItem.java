package items;

import core.Point3;

/**
 * Something with a label the placers lay out on the map.
 */
public interface LabelItem {

    Layout getLayout();

    /** Called before each placement attempt. */
    void prepare();

    /**
     * The placer's choice: the anchor in world space and the angle in degrees.
     */
    void setPlacement(Point3 anchor, float angle);

    /**
     * Where the label sits: its state (a LabelState or null), anchor, angle in degrees and size
     * in pixels.
     */
    class Layout {
        /**
         * Typed Object; Sprite stores its SpriteRender here, which is a LabelState.
         */
        public Object state;
        public boolean placed;
        public Point3 anchor;
        public float angle;
        public float w;
        public float h;

        public float width() {
            return w;
        }

        public float height() {
            return h;
        }
    }
}

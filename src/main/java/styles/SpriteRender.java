package styles;

import android.graphics.Bitmap;

import core.ClearColor;
import labels.LabelState;
import model.MarkerStyle;

/**
 * A sprite's look: its icon (also drawn in the picking pass), tint and size in pixels, and the
 * anchor, the fraction of the height above the ground point.
 */
public class SpriteRender extends LabelState {
    /** The whole bitmap, v flipped as in overlay.Renderer. */
    private static final float[] WHOLE_BITMAP = { 0, 1, 1, 1, 0, 0, 1, 0 };

    public final MarkerStyle style;
    public final MarkerStyle effectStyle;
    public final ClearColor color = new ClearColor(1, 1, 1, 1);
    public final float width;
    public final float height;

    private SpriteRender(Builder builder) {
        // A bitmap must be set before build; scale 2 on a 32 by 32 bitmap gives 64 by 64.
        width = builder.bitmap.getWidth() * builder.scale;
        height = builder.bitmap.getHeight() * builder.scale;
        style = new MarkerStyle(builder.bitmap, WHOLE_BITMAP, width, height);
        // The effect draws the same icon as the sprite.
        effectStyle = style;
        // Centres the quad on the point across; e.g. width 64 gives offsetX -32.
        offsetX = -width / 2;
        // e.g. height 64 with anchor 0.5 gives offsetY -32; the default anchor 0 gives 0.
        offsetY = -height * builder.anchor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Bitmap bitmap;
        private float scale = 1;
        private float anchor;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setAnchor(float anchor) {
            this.anchor = anchor;
            return this;
        }

        public SpriteRender build() {
            return new SpriteRender(this);
        }
    }
}

/*
 * Immutable style for bubble labels: only the title and subtitle typefaces and sizes are set
 * through the builder, which defaults to bold 24 and regular 20. Colours, padding, corner radii,
 * wrap width, tip size and anchor offset are fixed constants.
 */
package styles;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The look of a bubble label: fonts, colours and sizes in pixels.
 */
public class LabelStyle {
    public final Typeface titleTypeface;
    public final float titleSize;
    public final Typeface subtitleTypeface;
    public final float subtitleSize;
    public final int titleColor = Color.BLACK;
    public final int subtitleColor = Color.DKGRAY;
    public final int fillColor = Color.WHITE;
    public final int borderColor = Color.DKGRAY;
    public final Paint.Align titleAlign = Paint.Align.CENTER;
    public final Paint.Align textAlign = Paint.Align.LEFT;
    public final int padding = 10;
    public final int lineSpacing = 4;
    /** Subtitle lines wrap at this width. */
    public final int maxWidth = 300;
    public final int borderWidth = 2;
    public final float cornerRadius = 8;
    public final float innerCornerRadius = 6;
    public final int tipSize = 20;
    public final float anchorOffset = 1;

    /**
     * Copies the builder's four font settings, so builder calls made after build do not change
     * this style.
     */
    private LabelStyle(Builder builder) {
        titleTypeface = builder.titleTypeface;
        titleSize = builder.titleSize;
        subtitleTypeface = builder.subtitleTypeface;
        subtitleSize = builder.subtitleSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Typeface titleTypeface = Typeface.DEFAULT_BOLD;
        private float titleSize = 24;
        private Typeface subtitleTypeface = Typeface.DEFAULT;
        private float subtitleSize = 20;

        /**
         * The int size is widened into the float field, and the builder is returned so calls can
         * be chained.
         */
        public Builder setTitleFont(Typeface typeface, int size) {
            titleTypeface = typeface;
            titleSize = size;
            return this;
        }

        /**
         * Sets the subtitle pair, which build copies into subtitleTypeface and subtitleSize, the
         * font of the wrapped lines.
         */
        public Builder setTextFont(Typeface typeface, int size) {
            subtitleTypeface = typeface;
            subtitleSize = size;
            return this;
        }

        public LabelStyle build() {
            return new LabelStyle(this);
        }
    }
}

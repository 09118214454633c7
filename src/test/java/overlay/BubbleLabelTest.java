/*
 * Renders a bubble label with a title and a three-word subtitle, then checks its size against text
 * measured with the same typefaces and sizes. This pins down how padding, line spacing, the tip
 * and the border add up. Native graphics mode gives real text measurements.
 */
package overlay;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Rect;

import app.gl.MathUtil;
import model.MarkerStyle;
import styles.LabelStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BubbleLabelTest {
    /**
     * Measures the tight pixel bounds of a string as a Paint with this typeface and size would
     * draw it.
     */
    private static Rect bounds(String text, android.graphics.Typeface face, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(face);
        paint.setTextSize(size);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    @Test
    public void bubbleFitsTitleAndWrappedSubtitle() {
        LabelStyle style = LabelStyle.builder().build();
        // Each word is wider than half the wrap width, so each takes a line of its own.
        String word = "oooooooooooooooooooo";
        MarkerStyle image = new BubbleLabel("Isle", word + " " + word + " " + word, style).render();

        Rect title = bounds("Isle", style.titleTypeface, style.titleSize);
        Rect line = bounds(word, style.subtitleTypeface, style.subtitleSize);
        // The subtitle line is wider than the title, so it alone sets the width, with padding on
        // both sides.
        int width = line.width() + 2 * style.padding;
        // The tip below the body adds its size less the border.
        int height = title.height() + 3 * line.height() + 2 * style.padding + 3 * style.lineSpacing
                + style.tipSize - style.borderWidth;
        assertEquals(width, image.width, 0);
        assertEquals(height, image.height, 0);
        // The bitmap is sized by MathUtil.textureSize from the content size, while width and
        // height keep the content size itself.
        assertEquals(MathUtil.textureSize(width), image.bitmap.getWidth());
        assertEquals(MathUtil.textureSize(height), image.bitmap.getHeight());
    }
}

/*
 * Draws a speech-bubble marker image: a bordered rounded box with a downward tip, a title line and
 * an optional word-wrapped subtitle. On first use, render calls measure, which creates the shared
 * paint and caches the text and box sizes in fields; render then reuses that paint for every shape
 * and text it draws. measure and drawWrappedText call wrapText with the same arguments, so the
 * measured size matches the drawn text.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.List;

import model.MarkerStyle;
import styles.LabelStyle;

/**
 * renders a text over a markerBubble
 *
 * @see {@link Renderer}
 */
public class BubbleLabel extends Renderer {

    private static final LabelStyle defaultStyle = LabelStyle.builder().build();

    /**
     * Created by measure and never reset, so a non-null value also marks the sizes as computed;
     * render switches its color, typeface and size between drawing steps.
     */
    private Paint paint = null;

    private final String title;
    /**
     * Height of the title's text bounds; render puts the title baseline at padding plus this
     * value.
     */
    private int textHeight;

    private final String subtitle;
    private int subtextHeight;
    private int subtextWidth;

    /**
     * Size of the bubble body including padding on both sides but not the tip; render makes the
     * bitmap taller to fit the tip.
     */
    private int width;
    private int height;

    private final LabelStyle style;

    /**
     * creates a BubbleLabel
     *
     * @param subtitle can be null
     */
    public BubbleLabel(String title, String subtitle, LabelStyle style) {
        this.title = title;
        this.subtitle = subtitle;
        this.style = style;
    }

    private void drawWrappedText(Canvas canvas, Paint paint, String text, int x, int topY) {
        // Running offset below topY: each line's bounds height plus lineSpacing is added before
        // that line is drawn, so with topY 30, line heights 12 and spacing 4 the baselines fall at
        // 46 and 62.
        int y = 0;
        final Rect bounds = new Rect();
        final String[] lines = wrapText(text, paint, style.maxWidth, 0);
        for (String line : lines) {
            // An empty line, such as one between two consecutive newlines, is measured as a single
            // space, the same way measure treats it.
            if (line.length() == 0) line = " ";
            paint.getTextBounds(line, 0, line.length(), bounds);
            y += bounds.height() + style.lineSpacing;

            canvas.drawText(line, x, topY + y, paint);
        }
    }

    /**
     * measures the text before it is drawn
     */
    private void measure() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(style.textAlign);
        paint.setStyle(Paint.Style.FILL);

        final Rect bounds = new Rect();

        paint.setTypeface(style.titleTypeface);
        paint.setTextSize(style.titleSize);

        paint.getTextBounds(title, 0, title.length(), bounds);
        textHeight = bounds.height();

        // With no subtitle the box is the title bounds plus padding on each side, e.g. an 80x20
        // title with padding 8 gives 96x36.
        if (subtitle == null
                || subtitle.length() <= 0) {
            subtextHeight = 0;
            subtextWidth = 0;

            // no subText, just render the title in the bubble
            width = bounds.width();
            width += 2 * style.padding;

            height = bounds.height();
            height += 2 * style.padding;

            return;
        }

        paint.setTypeface(style.subtitleTypeface);
        paint.setTextSize(style.subtitleSize);

        // Wrapped with the same width and start as in drawWrappedText, so these are the lines that
        // are later drawn.
        final String[] lines = wrapText(subtitle, paint, style.maxWidth, 0);

        final Rect localBounds = new Rect();
        int localSubtextHeight = 0;
        int localSubtextWidth = 0;

        for (String line : lines) {
            if (line.length() == 0) line = " ";
            paint.getTextBounds(line, 0, line.length(), localBounds);
            localSubtextHeight += localBounds.height();
            localSubtextWidth = Math.max(localSubtextWidth, localBounds.width());
        }

        subtextHeight = localSubtextHeight;
        subtextWidth = localSubtextWidth;

        width = Math.max(bounds.width(), subtextWidth);
        width += 2 * style.padding;

        height = bounds.height();
        height += subtextHeight;
        height += 2 * style.padding;
        // One lineSpacing per subtitle line, matching drawWrappedText, which adds it before each
        // line; title height 20, two lines of 12, spacing 4 and padding 8 give 20 + 24 + 16 + 8 =
        // 68.
        height += lines.length * style.lineSpacing;
    }

    /**
     * Splits the text at new lines and, if {@code wid} is not negative, breaks lines at the last space
     * once they get wider than {@code wid}.
     *
     * @param str       the string to wrap
     * @param wid       the maximum width to wrap to
     * @param start     the width added to the first line when measuring it
     */
    private static String[] wrapText(String str, Paint paint, int wid, int start) {
        // newLineIndex holds the latest space or newline as the break candidate. For each other
        // character, the text from lineStart through that character is measured; once it exceeds
        // wid, the text up to the candidate becomes a line and the next line starts just after it.
        // If the line has no space to break at, overflowed is set and the word stays on the line
        // past the width. For "ab cd", where "ab c" is too wide, "ab" is emitted at 'c' and the
        // tail adds "cd".
        final List<String> lines = new LinkedList<>();

        final int len = str.length();
        if (len == 0) return new String[]{};

        int lineStart = 0;
        int newLineIndex = 0;
        // set when a line overflowed without a space to break at
        boolean overflowed = false;

        for (int index = 0; index < len; index++) {
            final char c = str.charAt(index);

            if (c == '\n') {
                lines.add(str.substring(lineStart, index));
                lineStart = index + 1;
                newLineIndex = index;
            } else {
                if (c == ' ') {
                    newLineIndex = index;
                    continue;
                }
                // A negative width turns off width breaking, so only newlines split the text.
                if (wid < 0) {
                    continue;
                }
                float measured = paint.measureText(str, lineStart, index + 1);

                if ((lineStart != 0 || !(start + measured > wid)) &&
                        (lineStart == 0 || !(measured > wid))) {
                    continue;
                }
                if (lineStart < newLineIndex ||
                        (lineStart == newLineIndex && !overflowed)) {
                    lines.add(str.substring(lineStart, newLineIndex));
                }
                if (lineStart >= newLineIndex) {
                    overflowed = true;
                    continue;
                }
                // skip the space the line was broken at
                lineStart = newLineIndex + 1;
            }
            overflowed = false;
        }

        // The remainder is always added, so text ending in a newline yields a final empty line.
        lines.add(str.substring(lineStart));
        return lines.toArray(new String[lines.size()]);
    }

    @Override
    public MarkerStyle render() {
        if (paint == null)
            measure();

        // The extra height is the part of the tip below the body: tipSize 10 and borderWidth 2 add
        // 8 rows, and a border wider than the tip adds none.
        MarkerStyle bitmapImage = newBitmapImage(width,
                height + Math.max(0, style.tipSize - style.borderWidth));

        final Canvas canvas = new Canvas(bitmapImage.bitmap);

        paint.setColor(style.borderColor);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, style.cornerRadius, style.cornerRadius, paint);

        paint.setColor(style.fillColor);
        // The fill is inset by borderWidth, leaving a ring of borderColor from the rectangle drawn
        // above.
        rect = new RectF(style.borderWidth, style.borderWidth, width - style.borderWidth, height - style.borderWidth);
        canvas.drawRoundRect(rect, style.innerCornerRadius, style.innerCornerRadius, paint);

        final Path tip = new Path();
        tip.moveTo(0, 0);
        tip.lineTo(style.tipSize, 0);
        tip.lineTo(style.tipSize / 2, style.tipSize);
        tip.lineTo(0, 0);

        // inset of the inner fill of the tip
        final float step = (int) (style.borderWidth * 1.4);
        final Path innerTip = new Path();
        innerTip.moveTo(step, 0);
        innerTip.lineTo(style.tipSize - step, 0);
        innerTip.lineTo(style.tipSize / 2, style.tipSize - step * 1.5f);
        innerTip.lineTo(step, 0);

        // Centers the tip horizontally and lifts it by borderWidth, so it overlaps the bottom
        // border and its inner fill joins the body's fill.
        canvas.translate(width / 2 - style.tipSize / 2,
                height - style.borderWidth);

        paint.setColor(style.borderColor);
        canvas.drawPath(tip, paint);

        paint.setColor(style.fillColor);
        canvas.drawPath(innerTip, paint);

        // Resets to the identity matrix so the text is not drawn with the tip's translation.
        canvas.setMatrix(null);

        paint.setColor(style.titleColor);
        paint.setTypeface(style.titleTypeface);
        paint.setTextSize(style.titleSize);

        final Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(style.titleAlign);

        // The title is centered using titleAlign; afterwards the previous alignment,
        // style.textAlign set in measure, is restored for the subtitle.
        canvas.drawText(title, width / 2, style.padding + textHeight, paint);

        paint.setTextAlign(oldAlign);

        if (subtitle != null) {
            paint.setColor(style.subtitleColor);
            paint.setTypeface(style.subtitleTypeface);
            paint.setTextSize(style.subtitleSize);

            int x = style.padding;
            // The subtitle x follows style.textAlign: padding from the left edge, the center, or
            // padding from the right edge.
            if (Paint.Align.CENTER.equals(paint.getTextAlign())) {
                x = width / 2;
            } else if (Paint.Align.RIGHT.equals(paint.getTextAlign())) {
                x = width - style.padding;
            }

            // An empty subtitle wraps to no lines, so nothing is drawn for it.
            drawWrappedText(canvas,
                    paint, subtitle, x,
                    textHeight + style.padding
            );
        }

        return bitmapImage;
    }

    @Override
    public float getAnchorOffset() {
        return style.anchorOffset;
    }
}

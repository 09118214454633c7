/*
 * Draws a horizontal range selector, with one or two thumb bitmaps over a bar, and lets the user
 * drag the thumbs by touch. Selections are held as normalized positions between 0 and 1. For
 * drawing and hit testing they are mapped to pixels using barMargin and the view width. When read,
 * they are mapped to numbers in the absolute range, rounded and snapped to the step. Touch
 * handling picks a thumb on press, follows one active pointer and moves that thumb's position, and
 * each change triggers a redraw. The right-hand label shows a distance unit read from the app
 * settings through refresh.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.math.BigDecimal;

/**
 * T is only the type the getters cast to, unchecked; the runtime class of the values follows
 * absoluteMinValue through NumberType, so T should match the type of the range that was set.
 */
public class MySeekBarView<T extends Number> extends androidx.appcompat.widget.AppCompatImageView {

    @SuppressWarnings("UnusedDeclaration")
    public static final Integer DEFAULT_MIN_VALUE = 0;

    @SuppressWarnings("UnusedDeclaration")
    public static final Integer DEFAULT_MAX_VALUE = 100;

    @SuppressWarnings("UnusedDeclaration")
    public static final Integer DEFAULT_STEP = 1;

    public static final int DEFAULT_HIGHLIGHT_COLOR = Color.argb(255, 0x33, 0xb5, 0xe5);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused for both the full bar and the highlighted range within one draw; init fixes its
     * vertical extent and onDraw rewrites left and right every frame.
     */
    private RectF barRect;

    private Bitmap thumbBitmap;

    private Bitmap thumbPressedBitmap;

    private Bitmap thumbHighlightBitmap;

    /**
     * When true, only the max thumb is drawn and moved, and the min thumb and its value label are
     * skipped.
     */
    private boolean singleThumb;

    private float thumbHalfWidth;

    private float thumbHalfHeight;

    /**
     * Horizontal inset of the bar's ends in pixels, recomputed in onDraw as padding plus label
     * width plus half a thumb; it is 0 until the first draw, so pixel mappings before then span
     * the full width.
     */
    private float barMargin;

    protected Number absoluteMinValue;

    protected Number absoluteMaxValue;

    protected Number valueStep;

    /**
     * Taken from the runtime class of absoluteMinValue; it decides the class of every Number
     * produced by normalizedToNumber and clampToStep.
     */
    protected NumberType numberType;

    /**
     * Double forms of the range and step, cached by updateCachedValues whenever the range changes.
     */
    protected double minDouble;

    protected double maxDouble;

    protected double stepDouble;

    private float padding;

    private boolean showLabels;

    private boolean showValues;

    private boolean highlightDisabled;

    private int highlightColor;

    private int barColor;

    private int textSize;

    private int textOffset;

    private int textColor;

    private int thumbTop;

    private boolean thumbsAlwaysVisible;

    /**
     * Selected positions as fractions of the bar, kept at 0 <= min <= max <= 1 by the two
     * normalized setters.
     */
    protected double normalizedMinValue = 0d;

    protected double normalizedMaxValue = 1d;

    /**
     * Distance from each end within which the selection still counts as the untouched default in
     * onDraw.
     */
    protected double normalizedMargin = 0d;

    private boolean isDragging;

    private boolean notifyWhileDragging = false;

    /**
     * Thumb grabbed by the current gesture, or null when the touch did not start on a thumb.
     */
    private SeekThumb pressedThumb = null;

    /**
     * Id of the pointer that drives the drag; 255 marks no pointer.
     */
    private int activePointerId = INVALID_POINTER_ID;

    private static final int INVALID_POINTER_ID = 255;

    /**
     * X of the active pointer when it went down, compared against touchSlop to decide when a press
     * becomes a drag.
     */
    private float touchX;

    private int touchSlop;

    /**
     * Set only by updateUnitFromSettings; picks the unit label drawn at the bar's right end.
     */
    private boolean isKilometers;

    public MySeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        float barHeight;
        // Without XML attributes, the default range 0 to 100 with step 1 is used, and singleThumb
        // and showLabels keep their field defaults of false.
        if (attrs == null) {
            setDefaults();
            padding = DisplayUtils.dpToPx(context, 8);
            barHeight = DisplayUtils.dpToPx(context, 1);
            highlightColor = DEFAULT_HIGHLIGHT_COLOR;
            barColor = 0xFF888888;
            highlightDisabled = false;
            showValues = true;
            textColor = 0xFFFFFFFF;
            thumbsAlwaysVisible = false;
        } else {
            // The TypedArray is recycled in the finally block, so it is released even when an
            // attribute lookup throws.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.seekBarView,
                    0, 0);
            try {
                final Number minValue = getNumberAttribute(a, R.styleable.seekBarView_absoluteMinValue, DEFAULT_MIN_VALUE);
                final Number maxValue = getNumberAttribute(a, R.styleable.seekBarView_absoluteMaxValue, DEFAULT_MAX_VALUE);
                final Number step = getNumberAttribute(a, R.styleable.seekBarView_valueStep, DEFAULT_STEP);
                // Setting the range here also fixes numberType from the min attribute's type:
                // Float when it was written as a float, Integer otherwise.
                setValueRangeWithStep(minValue, maxValue, step);
                showValues = a.getBoolean(R.styleable.seekBarView_valuesAboveThumbs, true);
                textColor = a.getColor(R.styleable.seekBarView_textAboveThumbsColor, 0xFFFFFFFF);
                singleThumb = a.getBoolean(R.styleable.seekBarView_singleThumb, false);
                showLabels = a.getBoolean(R.styleable.seekBarView_showLabels, true);
                // Unlike the branch without attributes, these fallbacks are raw pixels, not dp.
                padding = a.getDimensionPixelSize(R.styleable.seekBarView_barPadding, 8);
                barHeight = a.getDimensionPixelSize(R.styleable.seekBarView_barHeight, 1);
                highlightColor = a.getColor(R.styleable.seekBarView_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
                barColor = a.getColor(R.styleable.seekBarView_barColor, 0xFF888888);
                highlightDisabled = a.getBoolean(R.styleable.seekBarView_highlightDisabled, false);

                // Each custom thumb drawable is turned into a Bitmap; any image still null falls
                // back to the bundled resources below.
                Drawable thumbDrawable = a.getDrawable(R.styleable.seekBarView_thumbNormal);
                if (thumbDrawable != null) thumbBitmap = DrawableUtils.drawableToBitmap(thumbDrawable);

                thumbDrawable = a.getDrawable(R.styleable.seekBarView_thumbHighlight);
                if (thumbDrawable != null) thumbHighlightBitmap = DrawableUtils.drawableToBitmap(thumbDrawable);

                thumbDrawable = a.getDrawable(R.styleable.seekBarView_thumbPressed);
                if (thumbDrawable != null) thumbPressedBitmap = DrawableUtils.drawableToBitmap(thumbDrawable);
                thumbsAlwaysVisible = a.getBoolean(R.styleable.seekBarView_thumbsAlwaysVisible, false);
            } finally{a.recycle();}
        }

        if (thumbBitmap == null) thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
        if (thumbPressedBitmap == null) thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
        // The highlight thumb falls back to the same normal thumb image, so without a custom
        // highlight image the untouched state looks like the unpressed moved state.
        if (thumbHighlightBitmap == null) thumbHighlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);

        // Thumb size comes from the normal bitmap only; the pressed and highlight images are drawn
        // at the same offset, so they should share its size.
        thumbHalfWidth = 0.5f * thumbBitmap.getWidth();
        thumbHalfHeight = 0.5f * thumbBitmap.getHeight();
        updateCachedValues();

        textSize = DisplayUtils.dpToPx(context, 15);
        //make room for labels
        textOffset = DisplayUtils.dpToPx(context, 8);
        // Example at density 2: textSize 30, plus 16, plus textOffset 16 gives thumbTop 62 pixels,
        // leaving a row above the thumbs for the value labels; with showValues off, the thumbs sit
        // at the top.
        thumbTop = showValues ? textSize + DisplayUtils.dpToPx(context, 8) + textOffset : 0;

        // getWidth() is still 0 during construction, so only the top and bottom of this rectangle
        // last; onDraw sets left and right.
        barRect = new RectF(barMargin, thumbTop + thumbHalfHeight - 0.5f * barHeight, getWidth() - barMargin, thumbTop + thumbHalfHeight + 0.5f * barHeight);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Touch slop is how far a pointer must move before a press on a thumb is treated as a
        // drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void setDefaults() {
        absoluteMinValue = DEFAULT_MIN_VALUE;
        absoluteMaxValue = DEFAULT_MAX_VALUE;
        valueStep = DEFAULT_STEP;
        updateCachedValues();
    }

    /**
     * Returns a Float when the attribute was declared as a float, an Integer otherwise, and the
     * default when it is absent; the returned class later drives NumberType.
     */
    private Number getNumberAttribute(TypedArray attr, int index, int defValue ) {
        final TypedValue tv = attr.peekValue(index);
        if (tv == null) {
            return defValue;
        }
        final boolean  isFloat = (tv.type == TypedValue.TYPE_FLOAT);
        if (isFloat) {
            return attr.getFloat(index, defValue);
        } else {
            return attr.getInteger(index, defValue);
        }
    }

    /**
     * Must run after any change to the range or step; numberType is taken from the min value
     * alone, and an unsupported Number class throws here.
     */
    private void updateCachedValues() {
        minDouble = absoluteMinValue.doubleValue();
        maxDouble = absoluteMaxValue.doubleValue();
        stepDouble = valueStep.doubleValue();
        numberType = NumberType.typeOf(absoluteMinValue);
    }

    void startDragging() {
        isDragging = true;
    }

    void stopDragging() {
        isDragging = false;
    }

    /**
     * A touch hits a thumb when it lies within half the thumb width of the thumb's center pixel.
     */
    private boolean isInThumbArea(float x, double pressedValue) {
        return Math.abs(x - normalizedToPixel(pressedValue)) <= thumbHalfWidth;
    }

    private SeekThumb getThumbAt(float x) {
        boolean inMinThumb = isInThumbArea(x, normalizedMinValue);
        boolean inMaxThumb = isInThumbArea(x, normalizedMaxValue);

        // When the touch lies on both thumbs, the half of the view decides: with width 400 and x
        // 105, 105/400 is about 0.26, so MAX is picked, while the right half picks MIN; a pair
        // stacked at either end can then be pulled apart.
        return inMinThumb && inMaxThumb ? ((x / getWidth()) > 0.5f ? SeekThumb.MIN : SeekThumb.MAX) : (inMinThumb ? SeekThumb.MIN : (inMaxThumb ? SeekThumb.MAX : null));
    }

    /**
     * Maps a fraction into the range, rounds to two decimals, then converts by truncation: with
     * range 0 to 100, 0.12345 gives 12.345, rounded to 12.35, and an Integer type yields 12.
     */
    protected Number normalizedToNumber(double value) {
        double r = minDouble + value * (maxDouble - minDouble);
        r = Math.round(100 * r) / 100d;
        return numberType.convert(r);
    }

    /**
     * Returns 0 for an empty range instead of dividing by zero; values outside the range give
     * fractions below 0 or above 1, which the setters clamp.
     */
    protected double valueToNormalized(Number value) {
        if (0.0 == (maxDouble - minDouble)) {
            return 0d;
        }
        return (value.doubleValue() - minDouble) / (maxDouble - minDouble);
    }

    /**
     * Position 0 maps to the left bar end at barMargin, and 1 maps to the right end at width minus
     * barMargin.
     */
    private float normalizedToPixel(double value) {
        return (float) (barMargin + value * (getWidth() - 2 * barMargin));
    }

    private double pixelToNormalized(float screenCoord) {
        float width = getWidth();
        if (width <= 2 * barMargin) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // Example: width 400, barMargin 50 and x 125 give 75/300 = 0.25; touches past either
            // end clamp to 0 or 1.
            double result = (screenCoord - barMargin) / (width - 2 * barMargin);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One paint is shared by every drawing step, so its color and text size are set again
        // before each use.
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        float labelWidth = 0;
        if (showLabels) {

            // Only the right end carries a unit label; the left one is empty, so labelWidth is the
            // width of the unit text.
            String minDistanceLabel = "";
            String maxDistanceLabel = getDistanceUnitLabel();
            labelWidth = Math.max(paint.measureText(minDistanceLabel), paint.measureText(maxDistanceLabel));

            // Puts the label baseline about a third of the text size below the bar's center line.
            float textLevel = thumbTop + thumbHalfHeight + textSize / 3;

            canvas.drawText(minDistanceLabel, 0, textLevel, paint);
            canvas.drawText(maxDistanceLabel, getWidth() - labelWidth, textLevel, paint);
        }

        paint.setColor(barColor);
        // Recomputed every frame because labelWidth depends on the unit text; touch mapping
        // between draws uses the last value.
        barMargin = padding + labelWidth + thumbHalfWidth;

        barRect.left = barMargin;
        barRect.right = getWidth() - barMargin;
        canvas.drawRect(barRect, paint);

        // With normalizedMargin at 0, this holds only when the thumbs sit exactly at both ends.
        boolean selectedValuesAreDefault = (normalizedMinValue <= normalizedMargin
                && normalizedMaxValue >= (1d - normalizedMargin));
        // The thumbs and the selected range stay in bar color while untouched, unless
        // highlightDisabled or thumbsAlwaysVisible forces the highlight color.
        int colorToUseForButtonsAndHighlightedLine = highlightDisabled || thumbsAlwaysVisible || !selectedValuesAreDefault ? highlightColor : barColor;

        // draw seek bar active range line
        barRect.left = normalizedToPixel(normalizedMinValue);
        barRect.right = normalizedToPixel(normalizedMaxValue);

        paint.setColor(colorToUseForButtonsAndHighlightedLine);
        canvas.drawRect(barRect, paint);

        // draw minimum thumb if not a single thumb control
        if (!singleThumb) {
            // Drawn before the max thumb, so where the two overlap the max thumb is on top.
            drawThumb(normalizedToPixel(normalizedMinValue), SeekThumb.MIN.equals(pressedThumb), canvas, selectedValuesAreDefault);
        }

        // draw maximum thumb
        drawThumb(normalizedToPixel(normalizedMaxValue), SeekThumb.MAX.equals(pressedThumb), canvas, selectedValuesAreDefault);

        // draw the text if sliders have moved from default edges
        if (showValues && (thumbsAlwaysVisible || !selectedValuesAreDefault)) {

            paint.setTextSize(textSize);
            paint.setColor(textColor);

            // Labels show the snapped selected values, not the raw positions, so they match what
            // the getters return.
            String minLabel = formatNumber(getSelectedMinValue());
            String maxLabel = formatNumber(getSelectedMaxValue());
            float minTextWidth = paint.measureText(minLabel);
            float maxTextWidth = paint.measureText(maxLabel);

            // Each label is centered over its thumb but kept inside the view's left and right
            // edges.
            float minTextLeft = Math.max(0, normalizedToPixel(normalizedMinValue) - 0.5f * minTextWidth);
            float maxTextLeft = Math.min(getWidth() - maxTextWidth, normalizedToPixel(normalizedMaxValue) - 0.5f * maxTextWidth);

            // Move text when they collide, move in the midest
            if (!singleThumb) {
                float maxLabelLeft = minTextLeft + minTextWidth;

                // delta is the label overlap plus a 3dp gap; when it is positive, the labels are
                // pushed apart.
                float delta = maxLabelLeft - maxTextLeft + DisplayUtils.dpToPx(getContext(), 3);
                // The overlap is split in proportion to each thumb's distance from its own end:
                // with min 0.4, max 0.5 and delta 10, the min label moves left about 4.4 pixels
                // and the max label right about 5.6.
                if (delta > 0) {
                    // labels overlap
                    minTextLeft -= delta * normalizedMinValue / (normalizedMinValue + 1d - normalizedMaxValue);
                    maxTextLeft += delta * (1d - normalizedMaxValue) / (normalizedMinValue + 1d - normalizedMaxValue);
                }
                // The text baseline sits textOffset plus textSize from the top, inside the row
                // reserved by thumbTop.
                canvas.drawText(minLabel, minTextLeft, textOffset + textSize, paint);
            }
            canvas.drawText(maxLabel, maxTextLeft, textOffset + textSize, paint);
        }

    }

    private String getDistanceUnitLabel() {
        return isKilometers ? "Km" : "Mi";
    }

    private void disallowParentIntercept()
    {
        // Stops scrolling parents from taking over the gesture once a thumb is held.
        if ( getParent() != null ) getParent().requestDisallowInterceptTouchEvent( true );
    }

    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas, boolean selectedValuesAreDefault) {
        // In the untouched state the highlight image is drawn; after the selection moves, or with
        // thumbsAlwaysVisible, the grabbed thumb uses the pressed image and the other the normal
        // one; the bitmap's left edge is half a thumb before the center.
        canvas.drawBitmap(thumbsAlwaysVisible || !selectedValuesAreDefault ? pressed ? thumbPressedBitmap : thumbBitmap : thumbHighlightBitmap, screenCoord - thumbHalfWidth, thumbTop, paint);
    }

    /**
     * Moves the grabbed thumb to the active pointer's x; a MIN press does nothing in single-thumb
     * mode.
     */
    private void trackTouch(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);
        if (SeekThumb.MIN.equals(pressedThumb) && !singleThumb) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (SeekThumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        final int mode = MeasureSpec.getMode(widthMeasureSpec);

        if (mode == MeasureSpec.UNSPECIFIED)  {
            // With no width limit from the parent, a fixed 200 pixels is used.
            w = 200;
        } else {
            w = MeasureSpec.getSize(widthMeasureSpec);
        }

        // The text row above the thumbs (thumbTop) when values are shown plus the thumb height,
        // capped by the parent's limit unless that is unspecified.
        int h = showValues ? thumbTop : 0;
        h += thumbBitmap.getHeight();

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)  {
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable p) {
        // Assumes the state is the Bundle built by onSaveInstanceState; only the two normalized
        // positions come back, not the range.
        final Bundle bundle = (Bundle) p;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // The parent view's state is nested under its own key beside the two positions.
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        int pointerIndex;
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The last pointer in the event becomes the active one.
                pointerIndex = ev.getPointerCount() - 1;
                activePointerId = ev.getPointerId(pointerIndex);
                touchX = ev.getX(pointerIndex);
                pressedThumb = getThumbAt(touchX);
                if (pressedThumb == null) {
                    // A press away from both thumbs is left to the ImageView's own handling; later
                    // events of that gesture arrive only if that call returns true.
                    return super.onTouchEvent(ev);
                }
                setPressed(true);
                invalidate();
                // A press on a thumb starts dragging at once, and the thumb jumps to the touch
                // point.
                startDragging();
                trackTouch(ev);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A further finger becomes the active pointer, so the grabbed thumb follows the
                // newest finger.
                pointerIndex = ev.getPointerCount() - 1;
                touchX = ev.getX(pointerIndex);
                activePointerId = ev.getPointerId(pointerIndex);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) {
                    break;
                }
                // The slop branch runs only when a move arrives with a thumb held but no drag in
                // progress; it starts the drag once the pointer has moved more than touchSlop from
                // touchX.
                if (isDragging) {
                    trackTouch(ev);
                } else {
                    final int ptrIdx = ev.findPointerIndex(activePointerId);
                    final float x = ev.getX(ptrIdx);
                    if (Math.abs(x - touchX) > touchSlop) {
                        setPressed(true);
                        invalidate();
                        startDragging();
                        trackTouch(ev);
                        disallowParentIntercept();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the thumb takes the final pointer position; when no drag was active,
                // the start, track and stop sequence still applies that position.
                if (isDragging) {
                    trackTouch(ev);
                    stopDragging();
                    setPressed(false);
                } else {
                    startDragging();
                    trackTouch(ev);
                    stopDragging();
                }
                // Clearing pressedThumb makes later moves do nothing and redraws both thumbs
                // unpressed.
                pressedThumb = null;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag but leaves the thumb where it was last tracked.
                if (isDragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // Extracts the index of the pointer going up from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // This was our active pointer going up.
            // Choose a new active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // Resetting touchX to the new pointer keeps the slop measure relative to that finger.
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setValueRange(Number minValue, Number maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        updateCachedValues();

    }

    @SuppressWarnings("UnusedDeclaration")
    public void setValueRangeWithStep(Number minValue, Number maxValue, Number step) {
        this.valueStep = step;
        setValueRange(minValue, maxValue);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Unchecked cast: returns whatever Number was set, regardless of T.
     */
    public T getAbsoluteMinValue() {
        return (T) absoluteMinValue;
    }

    @SuppressWarnings("UnusedDeclaration")
    public T getAbsoluteMaxValue() {
        return (T) absoluteMaxValue;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0.0 == (maxDouble - minDouble)) {
            setNormalizedMinValue(0d);
        } else {
            // Values outside the range are clamped, and a min above the current max is lowered to
            // the max.
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0.0 == (maxDouble - minDouble)) {
            setNormalizedMaxValue(1d);
        } else {
            // Values outside the range are clamped, and a max below the current min is raised to
            // the min.
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Snaps to the nearest multiple of the step counted from 0, not from the range minimum, then
     * clamps into the range; with step 5, 12 becomes 10 and 13 becomes 15.
     */
    private Number clampToStep(Number value) {
        final double stepValue = Math.round(value.doubleValue() / stepDouble) * stepDouble;

        //keep value inside range
        return numberType.convert(Math.max(minDouble, Math.min(maxDouble, stepValue)));
    }

    /**
     * Runs position to number, two-decimal rounding, type truncation, then step snapping; for
     * example, range 0 to 100 with step 5 and position 0.12345 returns 10.
     */
    public T getSelectedMinValue() {
        return (T) clampToStep(normalizedToNumber(normalizedMinValue));
    }

    public T getSelectedMaxValue() {
        return (T) clampToStep(normalizedToNumber(normalizedMaxValue));
    }

    private void setNormalizedMinValue(double value) {
        // Clamped to between 0 and normalizedMaxValue, so the min thumb never passes the max; with
        // max 0.6, a request of 0.8 stores 0.6.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        // Clamped to between normalizedMinValue and 1, so the max thumb never passes the min.
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        invalidate();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTextAboveThumbsColor(int color) {
        textColor = color;
        invalidate();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTextAboveThumbsColorResource(int resId) {
        // Resolves the color resource with the getColor form that takes no theme.
        setTextAboveThumbsColor(getResources().getColor(resId));
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
    }

    private enum SeekThumb {
        MIN, MAX
    }

    private abstract static class DisplayUtils {
        static int dpToPx(Context context, int dp) {
            // Rounds to the nearest pixel: 15dp at density 1.5 is 22.5, which becomes 23.
            return Math.round(dp * DisplayUtils.getDensityScale(context));
        }

        private static float getDensityScale(Context context) {
            // Scales by the logical density, e.g. 2 (320 dpi) turns 8dp into 16px.
            return context.getResources().getDisplayMetrics().density;
        }
    }

    private abstract static class DrawableUtils {
        /**
         * A BitmapDrawable hands back its own bitmap; any other drawable is rendered once into a
         * new ARGB_8888 bitmap.
         */
        static Bitmap drawableToBitmap(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                int width;
                int height;
                // Set bounds take priority over the intrinsic size, which can be -1 for drawables
                // with no natural size; sizes of zero or below become 1 pixel.
                if (!drawable.getBounds().isEmpty()) {
                    width = drawable.getBounds().width();
                } else {
                    width = drawable.getIntrinsicWidth();
                }
                if (!drawable.getBounds().isEmpty()) {
                    height = drawable.getBounds().height();
                } else {
                    height = drawable.getIntrinsicHeight();
                }
                final Bitmap bitmap = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                // Overwrites the drawable's bounds so it fills the bitmap before drawing.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
        }
    }

    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Only the seven listed boxed types are accepted; any other Number class throws.
         */
        public static  <E extends Number> NumberType typeOf(E number) {
            if (number instanceof Long) {
                return LONG;
            } else if (number instanceof Double) {
                return DOUBLE;
            } else if (number instanceof Integer) {
                return INTEGER;
            } else if (number instanceof Float) {
                return FLOAT;
            } else if (number instanceof Short) {
                return SHORT;
            } else if (number instanceof Byte) {
                return BYTE;
            } else if (number instanceof BigDecimal) {
                return BIG_DECIMAL;
            } else {
                throw new IllegalArgumentException("Number class '" + number.getClass().getName() + "' is not supported");
            }
        }

        /**
         * Narrowing casts truncate toward zero, so 12.99 becomes 12 as INTEGER and -0.5 becomes 0;
         * BIG_DECIMAL goes through the double's string form.
         */
        public Number convert(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    public void updateUnitFromSettings() {
        // The stored distance unit "1", compared without case, selects kilometers; any other value
        // shows miles.
        isKilometers = AppState.INSTANCE.getSettings().getDistanceUnit().equalsIgnoreCase("1");
    }

    public void refresh() {
        // Re-reads the unit before invalidating, so the next draw shows the current label.
        updateUnitFromSettings();
        invalidate();
    }

    protected String formatNumber(Number number) {
        // Subclasses can override this to format the value labels; the base form is
        // String.valueOf.
        return String.valueOf(number);
    }

    interface OnRangeSeekBarChangeListener {
    }
}

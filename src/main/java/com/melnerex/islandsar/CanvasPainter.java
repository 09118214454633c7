/*
 * Wraps a Canvas together with one anti-aliased stroke-style Paint, which is blue until setColor
 * changes it. Width and height hold only what the setters stored. setCanvas must be called before
 * drawLine draws or before getCanvas is used. ArOverlay reads the width and height each frame and
 * draws its grid through drawLine.
 */
package com.melnerex.islandsar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class CanvasPainter {
    private Canvas canvas;
    private Paint paint;
    private int width = 0;
    private int height = 0;

    CanvasPainter() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    Canvas getCanvas() {
        return canvas;
    }

    public int getHeight() {
        return this.height;
    }

    int getWidth() {
        return width;
    }

    // Lines are drawn shifted by 10 pixels on both axes
    void drawLine(float startX, float startY, float endX, float endY) {
        canvas.drawLine(startX + 10, startY + 10, endX + 10, endY + 10, this.paint);
    }

    void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }


    void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    void setStrokeWidth(float width) {
        this.paint.setStrokeWidth(width);
    }

    void setWidth(int width) {
        this.width = width;
    }
}

/*
 * Draws the augmented-reality layer on top of the camera preview: setters store the latest
 * azimuth, pitch, roll, location and camera, and request a redraw. On each draw the shared painter
 * is given the canvas and its size, the ArOverlay is attached once with the current values, and
 * then draws the overlay for the stored location and angles.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.view.View;
import android.widget.RelativeLayout;

public class CameraOverlayView extends View {

    /**
     * Static, so every instance shares one painter and each new overlay view replaces it.
     */
    static CanvasPainter painter;
    protected ArOverlay dataView;
    protected RelativeLayout container;
    protected double azimuth = 0;
    protected double pitch = 0;
    protected double roll = 0;
    protected Location location;
    protected Camera camera;

    public CameraOverlayView(final Context context, final RelativeLayout container) {
        super(context);
        this.container = container;
        dataView = new ArOverlay(context);
        painter = new CanvasPainter();
    }

    public void setOrientation(final double azimuth, final double pitch, final double roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
        // postInvalidate can be called off the UI thread, so sensor callbacks can update the
        // angles directly.
        postInvalidate();
    }

    public void setLocation(final Location location) {
        this.location = location;
        postInvalidate();
    }

    public void refresh() {
        postInvalidate();
    }

    public ArOverlay getDataView() {
        return dataView;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        painter.setWidth(canvas.getWidth());
        painter.setHeight(canvas.getHeight());
        painter.setCanvas(canvas);
        // attach runs on every draw until the overlay reports ready, taking whatever location and
        // camera are set at that moment, which may still be null.
        if (!dataView.isReady()) {
            dataView.attach(painter.getWidth(), painter.getHeight(), location, camera, container);
        }
        dataView.drawOverlay(painter, location, (float) azimuth, (float) pitch, (float) roll);
    }

    public void setCamera(final Camera camera) {
        this.camera = camera;
    }
}

package app.map.render;

import globe.MapModel;
import core.Frame;
import core.Point3;
import core.Vector3;
import drawables.Drawable;
import app.layer.Layer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * Defines the map renderer interface.
 */
public interface MapView extends GLSurfaceView.Renderer
{
    /**
     * Returns the current camera state.
     */
    Frame getViewState();

    /**
     * Returns the map model that's managed by this renderer.
     */
    MapModel getProjection();

    /**
     * Replaces the renderer's map model.
     */
    void setMapProjection(MapModel model);

    /**
     * Locks or unlocks the rotation and panning.
     */
    void setLocked(boolean lock);

    /**
     * Attaches the given view to this renderer.
     */
    void setView(GLSurfaceView view);

    /**
     * Returns the camera eye position.
     */
    Point3 getEye();

    /**
     * Returns the camera target position.
     */
    Point3 getTarget();

    /**
     * Returns the camera up vector.
     */
    Vector3 getUpVector();

    /**
     * Returns the eye distance at zoom level 0.
     */
    float getGroundResolution();

    float getAspectRatio();

    float getZoomLevel();

    void setZoom(float zoomLevel);

    void setZoomAnimated(float zoomLevel, int durationMillis);

    /**
     * Changes the zoom level by the given amount.
     */
    void zoomBy(float amount, int durationMillis);

    /**
     * Returns the pitch in degrees: 90 looks straight down.
     */
    float getPitch();

    void setTilt(float pitch);

    void setTiltAnimated(float pitch, int durationMillis);

    float getHeading();

    void setHeading(float heading);

    void setHeadingAnimated(float heading, int durationMillis);

    /**
     * Moves the camera target to the given world point.
     */
    void setTarget(double x, double y, double z, boolean keepUp);

    void setTargetAnimated(double x, double y, double z, int durationMillis, boolean keepUp);

    /**
     * Sets the camera position and orientation.
     **/
    void setCameraState(double eyeX, double eyeY, double eyeZ, double targetX, double targetY, double targetZ, double upX,
            double upY, double upZ, boolean resetHeading, boolean resetTilt, boolean resetZoom);

    /**
     * Transforms the given screen point to world coordinates, or null.
     */
    Point3 screenToMap(double screenX, double screenY, boolean ignoreDepthBuffer);

    /**
     * Requests a render pass.
     */
    void scheduleRedraw();

    /**
     * Schedules the layers for an update after a camera change.
     */
    void refreshLayers();

    void onLayerAdded(Layer layer);

    void onLayerChanged(Layer layer);

    Drawable getSelectedItem();

    void setOriginBitmap(Bitmap bitmap);

    void setCursorBitmap(Bitmap bitmap);

    /**
     * Touch event handler method for the containing GL view.
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Picks at the view position and tells the handler of a tap.
     */
    void onTap(float x, float y);

    /**
     * Picks at the view position without a tap.
     */
    void onLongPress(float x, float y);

    void startFling();

    void stopFling();

    void beginRotation();

    void stopRotation();

    /**
     * Stops the workers.
     */
    void onPause();

    /**
     * Starts the workers again.
     */
    void onResume();
}

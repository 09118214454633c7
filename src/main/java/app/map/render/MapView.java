package app.map.render;

import globe.MapModel;
import core.Frame;
import core.Point3;
import core.Vector3;
import draw.Drawable;
import layer.Layer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * Defines the map renderer interface.
 */
public interface MapView extends GLSurfaceView.Renderer
{
    /**
     * Sets the watermark to draw.
     */
    void setWatermark(Bitmap watermarkTexture);

    /**
     * Returns the map model that's managed by this renderer.
     *
     * @return   the map model
     */
    MapModel getModel();

    /**
     * Sets the renderer's map model.
     */
    void setModel(MapModel model);

    /**
     * Returns the renderer's label manager.
     */
    Drawable getLabelManager();

    /**
     * Flushes the cache.
     */
    void clearCache();

    /**
     * Locks or unlocks the rotation and panning.
     */
    void setLocked(boolean lock);

    /**
     * Returns the viewport.
     *
     * @return  the viewport frame
     */
    Frame getViewport();

    /**
     * Returns the camera eye position.
     *
     * @return  the camera eye
     */
    Point3 getEye();

    /**
     * Returns the camera target position.
     *
     * @return   the camera target
     */
    Point3 getTarget();

    /**
     * Returns the camera look vector.
     *
     * @return   the look vector
     */
    Vector3 getCenter();

    /**
     * Returns the current zoom.
     *
     * @return  the current scale
     */
    float getZoom();

    /**
     * Returns the current camera distance to the target.
     *
     * @return  the current distance
     */
    float getDistance();

    /**
     * Returns the current tilt angle.
     *
     * @return  the current tilt
     */
    float getTilt();

    /**
     * Sets the current map tilt.
     *
     * @param tilt  the tilt angle
     */
    void setTilt(float tilt);

    /**
     * Returns the current rotation.
     *
     * @return   the current rotation
     */
    float getRotation();

    /**
     * Sets the current rotation.
     *
     * @param rotation  the rotation angle
     */
    void setRotation(float rotation);

    /**
     * Sets the touch speed threshold.
     *
     * @param speed  the speed threshold
     */
    void setSpeed(float speed);

    /**
     * Returns the current touch speed threshold.
     *
     * @return    the speed threshold
     */
    float getSpeed();

    /**
     * Resets the view.
     */
    void resetView();

    /**
     * Moves the camera target position.
     *
     * @param xOffset  the x offset
     * @param yOffset  the y offset
     **/

    void panBy(float xOffset, float yOffset);

    /**
     * Starts a panning animation.
     *
     * @param xOffset  the x offset
     * @param yOffset  the y offset
     */
    void flingBy(float xOffset, float yOffset);

    /**
     * Moves the camera target position to the given point.
     *
     * @param latitude   the pan latitude
     * @param longitude  the pan longitude
     * @param duration   the animation duration
     * @param easeIn     whether to ease in
     **/
    void moveTo(double latitude, double longitude, double duration, boolean easeIn);

    /**
     * Sets the camera position and orientation.
     **/
    void setCameraPose(final double targetX, final double targetY, final double targetZ, final double eyeX, final double eyeY, final double eyeZ, final double upX,
            final double upY, final double upZ, final boolean invalidFrustum, final boolean invalidGrid, final boolean invalidLayers);

    /**
     * Resets the camera.
     */
    void reset();

    /**
     * Pans and zooms the map simultaneously.
     *
     * @param latitude     the target latitude
     * @param longitude    the target longitude
     * @param elevation    the target elevation
     * @param duration     the animation duration
     * @param airplaneFlap the relative height
     */
    void animateTo(double latitude, double longitude, double elevation, int duration, boolean airplaneFlap);

    /**
     * Animates the map rotation to the specified heading.
     *
     * @param heading   the target angle
     * @param duration  the animation duration
     */
    void animateRotation(float heading, int duration);

    /**
     * Animates the map tilt angle to the specified elevation.
     *
     * @param angle     the target angle
     * @param duration  the animation duration
     */
    void animateTilt(float angle, int duration);

    /**
     * Animates the map zoom to the specified elevation.
     *
     * @param elevation  the target elevation
     * @param duration   the animation duration
     **/
    void animateZoom(final float elevation, int duration);

    /**
     * Changes the map elevation to the given value.
     *
     * @param factor    the elevation scale
     * @param duration  the animation duration
     */
    void setZoomTo(float factor, int duration);

    /**
     * Transforms the given screen point to world coordinates.
     *
     * @param screenX  the screen x
     * @param screenY  the screen y
     * @param adjust   if true, a point outside the model's bounds is adjusted to the nearest border
     * @return         the matching world coordinate
     */
    Point3 screenToWorld(final double screenX, final double screenY, final boolean adjust);

    /**
     * Requests a render pass.
     */
    void requestRender();

    /**
     * Attaches the given view to this renderer.
     *
     * @param view  the host view
     */
    void attachView(GLSurfaceView view);

    /**
     * Registers the given layer with this renderer.
     *
     * @param listener  the registered layer
     */
    void setListener(Layer listener);

    /**
     * Unregisters the given layer from this renderer.
     *
     * @param listener  the registered layer
     */
    void removeListener(Layer listener);

    /**
     * Touch event handler method for the containing GL view.
     *
     * @param event  the touch event
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * Copies the window pixels to the given buffer.
     *
     * @param buffer   the bitmap buffer
     */
    void takeScreenshot(Bitmap buffer);

    /**
     * Stops touch related animations like flings and rotations.
     */
    void stopAnimations();

    /**
     * Starts the animation.
     */
    void startAnimation();

    /**
     * Releases the renderer.
     */
    void release();

    /**
     * Invalidates the view.
     */
    void invalidate();
}

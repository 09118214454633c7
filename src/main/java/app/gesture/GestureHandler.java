package app.gesture;

import android.view.MotionEvent;

/**
 * A controller interface that handles user interaction with the app, such as touches and gestures.
 * It allows the app to process events like panning, zooming, and tapping in a consistent manner.
 */
public interface GestureHandler {

	/**
	 * Handles generic motion (panning, zooming, tilting, etc.) based on received motion event.
	 *
	 * @param event the motion event triggered by a user
	 * @return true if the event was handled, false otherwise
	 */
	boolean onTouchEvent(MotionEvent event);

	/**
	 * Notifies the controller that the app is going to pause.
	 */
	void onPause();

	/**
	 * Notifies the controller that the app is going to resume.
	 */
	void onResume();

	/**
	 * Scrolls the view and restarts panning.
	 *
	 * @param deltaX The difference in UI component coordinates that prompted this call
	 * @param deltaY The difference in UI component coordinates that prompted this call
	 */
	void onScroll(float deltaX, float deltaY);

	/**
	 * Zooms the view in/out by {@code scale} ratio.
	 *
	 * @param scale Ratio between current and previous scale.
	 * @param durationMillis how long the zoom animation runs
	 */
	void onZoomStep(float scale, float durationMillis);

	/**
	 * Zooms out by one step.
	 */
	void onZoomOut();

	/**
	 * Prepares the map for pan transformation.
	 *
	 * @param x The click's abscissa on the view.
	 * @param y The click's ordinate on the view.
	 */
	void onDown(float x, float y);

	/**
	 * Animates a zoom-in at the provided view coordinates.
	 *
	 * @param x abscissa of the focused point on the view
	 * @param y ordinate of the focused point on the view
	 */
	void onDoubleTap(float x, float y);

	/**
	 * Prepares the app for a rotation, tilt, or zoom transformation on double-touch event.
	 *
	 * @param x1 abscissa of the first touched pointer
	 * @param y1 ordinate of the first touched pointer
	 * @param x2 abscissa of the second touched pointer
	 * @param y2 ordinate of the second touched pointer
	 */
	void onTwoPointerDown(float x1, float y1, float x2, float y2);

	/**
	 * Resets the controller. */
	void onReset();
}

package app.anim;

import android.os.SystemClock;

import app.gesture.GestureHandler;
import core.RenderSettings;

/**
 * Times one finger's presses for the gesture handler: a press starts a pan (onDown), a second
 * press soon after near the first is a double tap, and a second finger starts a two-finger
 * gesture.
 */
public class Panner {
    /** Most milliseconds and pixels between the presses of a double tap. */
    private static final long DOUBLE_TAP_TIME = 300;
    private static final float DOUBLE_TAP_SLOP = 50;

    private final GestureHandler handler;
    private boolean active;
    private boolean alive = true;
    /**
     * One window back, so the first press is never a double tap, however small the uptime.
     */
    private long pressTime = -DOUBLE_TAP_TIME;
    private float pressX;
    private float pressY;

    public Panner(GestureHandler handler, RenderSettings settings) {
        this.handler = handler;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAlive() {
        return alive;
    }

    public void activate() {
        active = true;
    }

    public void press(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // For example presses 200 ms and 30 px apart are a double tap; 400 ms or 60 px apart are
        // not.
        boolean doubleTap = now - pressTime < DOUBLE_TAP_TIME && Math.hypot(x - pressX, y - pressY) < DOUBLE_TAP_SLOP;
        // The time is reset after a double tap, so a quick third press starts a new pan instead.
        pressTime = doubleTap ? -DOUBLE_TAP_TIME : now;
        pressX = x;
        pressY = y;
        if (doubleTap) {
            handler.onDoubleTap(x, y);
        } else {
            handler.onDown(x, y);
        }
    }

    /** Moves after a double tap change nothing. */
    public void drag(float x, float y) {
    }

    public void release() {
        active = false;
    }

    public void secondPress(float x, float y) {
        // The gesture starts from the first finger's last press point, not from where it has since
        // moved.
        handler.onTwoPointerDown(pressX, pressY, x, y);
    }

    public void secondRelease() {
    }

    public void halt() {
        active = false;
    }

    public void dispose() {
        alive = false;
    }
}

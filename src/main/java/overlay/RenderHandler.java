/*
 * Abstract base that delivers map and marker events to a subclass on one thread. The post methods
 * and acquire/release wrap their arguments in a Message with a code from 0 to 5 and send it to
 * handler. handleMessage maps each code back to its callback: 0 onCreate, 1 onLocation, 2
 * onPlaced, 3 onMarkerTap, 4 onStarted, 5 onStopped. handleMessage never calls the surface and
 * drawing callbacks.
 */
package overlay;

import android.os.Handler;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import core.MutableLatLng;
import drawables.Drawable;

// forwards events to the subclass through an android Handler
public abstract class RenderHandler {

    /**
     * Count of outstanding acquire calls, guarded by the instance lock held by acquire and
     * release.
     */
    private int pendingCount = 0;

    public abstract void onCreate();

    public void beforeDraw(GL10 gl) {
    }

    public abstract void onSurfaceChanged(GL10 gl, int width, int height);

    public abstract void onUpdate(GL10 gl, float tpf);

    public abstract void onDrawFrame(GL10 gl, float tpf);

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onStarted() {
    }

    public void onStopped() {
    }

    public boolean shouldDisplay(Drawable drawable, boolean highlight) {
        // By default only non-highlighted drawables are shown.
        return !highlight;
    }

    public abstract void onLocation(double latitude, double longitude, boolean animate);

    public abstract void onPlaced(Drawable drawable, double latitude, double longitude, boolean animate);

    public abstract void onMarkerTap(Drawable drawable, boolean multiTap);

    public final synchronized void release() {
        // Only the release that brings the count back to zero posts the stop message.
        if (0 == --pendingCount) {
            Message msg = new Message();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    }

    public final synchronized void acquire() {
        // Only the first acquire, going from zero to one, posts the start message; nested acquires
        // just add to the count.
        if (pendingCount++ == 0) {
            Message msg = new Message();
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }

    public final void postCreate() {
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    public final void postLocation(double lat, double lng, boolean animate) {
        Message msg = new Message();
        msg.what = 1;
        // The coordinates are boxed in a new MutableLatLng and the flag goes in arg1, since a
        // Message carries one object and two ints.
        msg.obj = new MutableLatLng(lat, lng);
        msg.arg1 = animate ? 1 : 0;
        handler.sendMessage(msg);
    }

    public final void postPlaced(Drawable drawable, double lat, double lng, boolean animate) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = new MarkerPayload(drawable, lat, lng);
        msg.arg1 = animate ? 1 : 0;
        handler.sendMessage(msg);
    }

    public final void postMarkerTap(Drawable drawable, boolean multiTap) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = drawable;
        msg.arg1 = multiTap ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * Holds a drawable with its coordinates so that onPlaced's arguments fit in Message.obj.
     */
    private static class MarkerPayload {
        final Drawable marker;
        final double latitude;
        final double longitude;

        MarkerPayload(Drawable marker, double latitude, double longitude) {
            this.marker = marker;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Built with the no-argument Handler constructor in a field initializer, so it is bound to the
     * Looper of the thread that constructs this object, and every callback below runs on that
     * thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            Drawable marker;
            switch (msg.what) {
                case 0:
                    onCreate();
                    break;
                case 1: {
                    MutableLatLng latLng = (MutableLatLng) msg.obj;
                    RenderHandler.this.onLocation(latLng.lat, latLng.lon, msg.arg1 != 0);
                    break;
                }
                case 2:
                    MarkerPayload markerPayload = (MarkerPayload) msg.obj;
                    RenderHandler.this.onPlaced(markerPayload.marker, markerPayload.latitude, markerPayload.longitude, msg.arg1 != 0);
                    break;
                case 3:
                    marker = (Drawable) msg.obj;
                    RenderHandler.this.onMarkerTap(marker, msg.arg1 != 0);
                    break;
                case 4:
                    onStarted();
                    break;
                case 5:
                    onStopped();
                    break;
            }
        }
    };


}

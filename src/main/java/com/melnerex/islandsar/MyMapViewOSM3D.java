/*
 * A GL surface that shows a 3D map from a MapConfig supplied through setComponents. The config's
 * mapHost provides the MapView that draws and the renderer state that turns geographic points into
 * world coordinates. configureRenderer links the MapView to this view and installs one forwarding
 * renderer, which passes each GL callback to whatever MapView is current. Camera calls convert
 * coordinates and ask the MapView for animated moves. Touches go to the config's touch listeners
 * first, then to the MapView. Camera, zoom and start/stop methods use mapHost without a null
 * check, so they expect setComponents with a non-null config to come first.
 */
package com.melnerex.islandsar;

import app.animation.MultisampleConfigChooser;
import data.FeatureSource;
import core.GroundPoint;
import core.MapConfig;
import core.Point3;
import core.RenderSettings;
import overlay.TouchListener;
import app.map.render.RendererFactory;
import app.map.render.MapView;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyMapViewOSM3D extends GLSurfaceView {

    /**
     * Both stay null until setComponents gets a config, and are reset to null when it gets null.
     */
    private MapConfig components;
    private RendererFactory mapHost;
    private GLSurfaceView.EGLConfigChooser configChooser;
    /**
     * GLSurfaceView throws if setRenderer is called twice, so this guard lets setComponents be
     * called again.
     */
    private boolean rendererSet;

    /**
     * GLSurfaceView takes one renderer for its life, so it gets this one, which hands each call to
     * the map view of the components set now; a map view set after the surface was made gets it first.
     */
    private final Renderer forwardingRenderer = new Renderer() {
        // The MapView that has already had surface callbacks; the fields below keep what is needed
        // to replay them.
        private MapView prepared;
        private EGLConfig config;
        private int width, height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            config = eglConfig;
            prepared = mapHost != null ? mapHost.getRenderer() : null;
            if (prepared != null) prepared.onSurfaceCreated(gl, eglConfig);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            // Size is kept even with no MapView yet, so one set later can be sized from it.
            width = w;
            height = h;
            if (prepared != null) prepared.onSurfaceChanged(gl, w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Runs on the GL thread, so a MapView swapped in by setComponents after the surface
            // exists gets onSurfaceCreated and onSurfaceChanged with the stored config and size
            // before its first frame.
            MapView mapView = mapHost != null ? mapHost.getRenderer() : null;
            if (mapView != null && mapView != prepared) {
                prepared = mapView;
                mapView.onSurfaceCreated(gl, config);
                mapView.onSurfaceChanged(gl, width, height);
            }
            if (mapView != null) mapView.onDrawFrame(gl);
        }
    };

    public MyMapViewOSM3D(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void configureRenderer() {
        setFocusable(true);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        // A chooser must be set before setRenderer; the override below records any chooser, so
        // this default is applied only when none was given.
        if (null == configChooser) {
            setEGLConfigChooser(new MultisampleConfigChooser(0));
        }
        MapView mapView = mapHost.getRenderer();
        mapView.setView(this);
        if (!rendererSet) {
            rendererSet = true;
            setRenderer(forwardingRenderer);
        }
        // Set after setRenderer, which it needs; frames are then drawn only on request or surface
        // change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void focusOnLatLon(double latitudeDeg, double longitudeDeg) {
        // GroundPoint takes longitude first; setFocusPoint passes point.y as latitude and point.x
        // as longitude, so its point is read the same way.
        GroundPoint focusPointLatLon = new GroundPoint(longitudeDeg, latitudeDeg);
        Point3 focusPointCart = mapHost.getRendererState().toWorld(focusPointLatLon);
        mapHost.getRenderer().setTargetAnimated(focusPointCart.x, focusPointCart.y, focusPointCart.z, 0, true);
    }

    public void focusOnPoint(GroundPoint point, int i) {
        // The point is in layout coordinates; the feature source's projector turns it into a
        // geographic point before it goes to world space.
        GroundPoint focusPointLatLon = components.featureSource.getProjector().fromLayout(point.x, point.y);
        Point3 focusPointCart = mapHost.getRendererState().toWorld(focusPointLatLon);
        mapHost.getRenderer().setTargetAnimated(focusPointCart.x, focusPointCart.y, focusPointCart.z, i,  true);
    }

    /**
     * Stops this engine(s).
     */
    public void stopRendering() {
        // The map view's workers (layer updates, tile choice) are all the engine runs besides GL.
        mapHost.getRenderer().onPause();
    }

    /**
     * Resume rendering
     */
    public void startRendering() {
        mapHost.getRenderer().onResume();
    }

    public void animateZoom(float zoom, int i) {
        mapHost.getRenderer().zoomBy(zoom, i);
    }

    public FeatureSource getLayers() {
        return components.featureSource;
    }

    public RenderSettings getOptions() {
        return components.renderSettings;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With no config there are no listeners, and the MapView is skipped too because mapHost is
        // then null.
        final List<TouchListener> listenerCollection = components != null
                ? components.renderSettings.getTouchListeners()
                : null;
        if (listenerCollection != null) {
            for (TouchListener touchListener : listenerCollection) {
                // The first listener returning true consumes the event; later listeners and the
                // MapView do not see it.
                if (touchListener.onTouch(motionEvent)) {
                    return true;
                }
            }
        }
        return mapHost != null ? mapHost.getRenderer().onTouchEvent(motionEvent) : super.onTouchEvent(motionEvent);
    }

    public void setComponents(MapConfig components) {
        this.components = components;

        if (null == components) {
            if (null != mapHost) {
                // Detaches the old MapView from this view; the forwarding renderer stays installed
                // and draws nothing while mapHost is null.
                mapHost.getRenderer().setView(null);
            }
            mapHost = null;
        } else {
            mapHost = components.mapHost;
            configureRenderer();
        }
    }

    @Override
    public void setEGLConfigChooser(EGLConfigChooser configChooserValue) {
        // Recorded before the base call so configureRenderer knows a chooser exists and keeps it.
        configChooser = configChooserValue;
        super.setEGLConfigChooser(configChooser);
    }

    public void setFocusPoint(GroundPoint point) {
        focusOnLatLon(point.y, point.x);
    }

    public void setMapRotation(float r) {
        mapHost.getRenderer().setHeadingAnimated(r, 0);
    }

    public void setTilt(float t) {
        mapHost.getRenderer().setTiltAnimated(t, 0);
    }

    public void setZoom(float z) {
        mapHost.getRenderer().setZoomAnimated(z, 0);
    }

}

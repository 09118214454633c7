/*
 * Holds two kinds of values: getters that return fixed constants, such as tile size 256, view
 * distance 4 and flat mono rendering, and private fields the app fills through setters. Fields
 * without an initial value start at Java defaults (0, false or null) until a setter runs, while
 * tilt and markers start enabled. No setter changes what a constant getter returns.
 */
package core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import overlay.RenderHandler;
import overlay.TouchListener;

/**
 * The map renderer's settings: the values the app sets and the ones the engine reads.
 */
public class RenderSettings {
    /**
     * Returned as is by getTouchListeners, so callers add and remove listeners on this list
     * directly.
     */
    private final List<TouchListener> touchListeners = new ArrayList<>();
    private RenderHandler overlayHandler;
    private float textScale;
    private int detailLevel;
    private boolean buildingsEnabled;
    private boolean terrainEnabled;
    /**
     * One of two flags that start true; the others start false.
     */
    private boolean tiltEnabled = true;
    private boolean labelsEnabled;
    private boolean markersEnabled = true;
    private boolean markerLabelsEnabled;
    private int textOutlineWidth;
    private float textDistanceRange;
    private Bitmap buildingTexture;
    private int cursorMode;
    private Bitmap cursorBitmap;
    private int cursorColor;
    private int memoryCacheSize;
    private int textureCacheSize;
    private String cachePath;
    private int diskCacheSize;

    /** 0 flat (Mercator), 1 globe. */
    public int getRendererType() {
        // Always 0, so the renderer is always flat.
        return 0;
    }

    /** 0 mono, 1 stereo. */
    public int getStereoMode() {
        return 0;
    }

    /** Pixels per tile side. */
    public int getTileSize() {
        // Fixed at 256, matching the 256-pixel tiles in Frame's unitSize.
        return 256;
    }

    /** How far past the target the far plane lies, in eye-to-target distances. */
    public double getViewDistance() {
        // With eye-to-target distance d, the far plane lies 4d beyond the target.
        return 4.0;
    }

    public float getDepthScale() {
        return 1;
    }

    public Bitmap getCursorBitmap() {
        return cursorBitmap;
    }

    public ClearColor getClearColor() {
        // A new instance on each call; alpha 1 makes the clear colour opaque.
        return new ClearColor(0.8f, 0.85f, 0.9f, 1);
    }

    public boolean isFlingEnabled() {
        return true;
    }

    public boolean isRotationEnabled() {
        return true;
    }

    public boolean isAnimationEnabled() {
        return true;
    }

    /** Whether two fingers may rotate and zoom in one gesture. */
    public boolean isFreeGestureEnabled() {
        // Always false, so two fingers never rotate and zoom in the same gesture.
        return false;
    }

    /** Log2 of how readily two fingers are taken to rotate rather than zoom. */
    public float getGestureSensitivity() {
        // 0 is log2 of 1, the neutral factor.
        return 0;
    }

    public boolean isZoomOutEnabled() {
        return true;
    }

    public boolean isDoubleTapZoomEnabled() {
        return true;
    }

    public List<TouchListener> getTouchListeners() {
        return touchListeners;
    }

    public RenderHandler getOverlayHandler() {
        // Null until setOverlayHandler is called.
        return overlayHandler;
    }

    public void setOverlayHandler(RenderHandler overlayHandler) {
        // Replaces any earlier handler; null is stored as given.
        this.overlayHandler = overlayHandler;
    }

    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }

    public void setDetailLevel(int detailLevel) {
        this.detailLevel = detailLevel;
    }

    public void setBuildingsEnabled(boolean buildingsEnabled) {
        this.buildingsEnabled = buildingsEnabled;
    }

    public void setTerrainEnabled(boolean terrainEnabled) {
        this.terrainEnabled = terrainEnabled;
    }

    public void setTiltEnabled(boolean tiltEnabled) {
        this.tiltEnabled = tiltEnabled;
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }

    public void setMarkersEnabled(boolean markersEnabled) {
        this.markersEnabled = markersEnabled;
    }

    public void setMarkerLabelsEnabled(boolean markerLabelsEnabled) {
        this.markerLabelsEnabled = markerLabelsEnabled;
    }

    public void setTextOutlineWidth(int textOutlineWidth) {
        this.textOutlineWidth = textOutlineWidth;
    }

    public void setTextDistanceRange(float textDistanceRange) {
        this.textDistanceRange = textDistanceRange;
    }

    public void setBuildingTexture(Bitmap buildingTexture) {
        this.buildingTexture = buildingTexture;
    }

    public void setCursorMode(int cursorMode) {
        this.cursorMode = cursorMode;
    }

    public void setCursorBitmap(Bitmap cursorBitmap) {
        // Held by reference and returned unchanged by getCursorBitmap.
        this.cursorBitmap = cursorBitmap;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }

    public void setMemoryCacheSize(int memoryCacheSize) {
        this.memoryCacheSize = memoryCacheSize;
    }

    public void setTextureCacheSize(int textureCacheSize) {
        this.textureCacheSize = textureCacheSize;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setDiskCacheSize(int diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }
}

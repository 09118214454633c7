/*
 * Connects the map renderer's callbacks to the app. Each frame draws the heading overlay and asks
 * for another render, which keeps the pulse moving. Tapping a sprite that has a renderer loads
 * island images into the carousel when a network is connected. Placing a sprite that has no
 * renderer focuses and zooms the map, and location callbacks clear the carousel.
 */
package com.melnerex.islandsar;

import app.attrs.GeoPoint;
import drawables.Drawable;
import drawables.Sprite;
import overlay.RenderHandler;

import javax.microedition.khronos.opengles.GL10;

class MapOverlayHandler extends RenderHandler {
    private HeadingOverlay overlay;
    private MyMapViewOSM3D mapView;

    MapOverlayHandler(MyMapViewOSM3D mapView) {
        super();
        this.mapView = mapView;
        overlay = new HeadingOverlay();
    }

    HeadingOverlay getOverlay() {
        return this.overlay;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onUpdate(GL10 pGL, float pFactor) { }

    @Override
    public void onDrawFrame(GL10 pGL, float zoomLevel) {
        if (overlay != null && mapView != null) {
            overlay.draw(pGL, zoomLevel);
            // Asking for a new render every frame keeps frames coming, which the overlay's pulse
            // needs; zoomLevel becomes draw's factor.
            mapView.requestRender();
        }
    }

    @Override
    public void onMarkerTap(Drawable pDrawable, boolean pPopupClick) {
        if (pDrawable.getRenderer() != null) {
            if (AppState.INSTANCE.getLocationTracker().isNetworkConnected()) {
                // Assumes a tapped drawable with a renderer is a Sprite whose data is an Island;
                // the Place gets an empty subtitle and URL plus the island's web id.
                Island island = (Island) ((Sprite) pDrawable).data;
                if (island != null) {
                    Place place = new Place(island.getName(), "", "", island.getWebId());
                    place.setListener(new GeoPoint(island.getLatitude(), island.getLongitude()));
                    CarouselLoader.loadImages(place);
                }
            }
        }
    }

    @Override
    public void onLocation(double lon, double lat, boolean center) {
        CarouselLoader.clearCarousel();
    }

    @Override
    public void onPlaced(Drawable pDrawable, double x, double y, boolean center) {
        if (pDrawable instanceof Sprite) {
            Sprite sprite = ((Sprite) pDrawable);
            // Only sprites with no renderer, such as merged clusters, zoom in on tap. Focus and
            // zoom each take 300.
            if (sprite.getRenderer() == null) {
                if (this.mapView != null) {
                    this.mapView.focusOnPoint(sprite.getPosition(), 300);
                    this.mapView.animateZoom(1f, 300);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 pGL, int pWidth, int pHeight) { }
}

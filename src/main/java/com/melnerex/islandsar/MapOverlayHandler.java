package com.melnerex.islandsar;

import S1.h_2;

import javax.microedition.khronos.opengles.GL10;

class MapOverlayHandler extends N1.c_2 {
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
    public void l() { }

    @Override
    public void f(GL10 pGL, float pFactor) { }

    @Override
    public void g(GL10 pGL, float zoomLevel) {
        // Each drawn frame asks for another render, so the pulse keeps animating.
        if (overlay != null && mapView != null) {
            overlay.draw(pGL, zoomLevel);
            mapView.requestRender();
        }
    }

    @Override
    public void h(w1.c_2 pDrawable, boolean pPopupClick) {
        if (pDrawable.k() != null) {
            // Images are loaded only while a network connection is up. Without one, the tap does
            // nothing.
            if (AppState.INSTANCE.getLocationTracker().isNetworkConnected()) {
                Island island = (Island) pDrawable.h;
                if (island != null) {
                    // The Place gets empty subtitle and URL strings; only its name and web id come
                    // from the island.
                    Place place = new Place(island.getName(), "", "", island.getWebId());
                    place.setListener(new h_2(island.getLatitude(), island.getLongitude()));
                    CarouselLoader.loadImages(place);
                }
            }
        }
    }

    @Override
    public void j(double lon, double lat, boolean center) {
        CarouselLoader.clearCarousel();
    }

    @Override
    public void p(w1.c_2 pDrawable, double x, double y, boolean center) {
        if (pDrawable instanceof w1.b_2) {
            w1.b_2 sprite = ((w1.b_2) pDrawable);
            // Only sprites with no k() value, such as merged clusters, zoom in on tap. Focus and
            // zoom each take 300.
            if (sprite.k() == null) {
                if (this.mapView != null) {
                    this.mapView.focusOnPoint(sprite.s(), 300);
                    this.mapView.animateZoom(1f, 300);
                }
            }
        }
    }

    @Override
    public void n(GL10 pGL, int pWidth, int pHeight) { }
}

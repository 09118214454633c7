package core;

/**
 * A latitude and longitude in degrees, filled in place.
 */
public class MutableLatLng {
    public double lat;
    public double lon;

    public MutableLatLng() {
    }

    /**
     * Latitude first, unlike GroundPoint, which takes the longitude first as x.
     */
    public MutableLatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}

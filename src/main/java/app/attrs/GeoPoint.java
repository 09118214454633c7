/*
 * Both fields are final, so a point never changes once built. It can be written with Java
 * serialization.
 */
package app.attrs;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees.
 */
public class GeoPoint implements Serializable {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

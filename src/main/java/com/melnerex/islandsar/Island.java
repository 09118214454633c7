/*
 * Holds one island's database fields plus values computed relative to the viewer. The constructor
 * takes longitude before latitude and sets only the stored fields. Bearing (0 to 360 degrees),
 * distance (kilometres) and elevation angle (radians) stay 0 until
 * IslandDatabase.loadNearbyIslands sets them for the current location.
 */
package com.melnerex.islandsar;

class Island {

    private String webId;
    private int ident;
    private double longitude;
    private double latitude;
    private String name;
    private double elevation;
    private double bearing;
    private double elevationAngle;
    private double distance;

    Island(int identity, String islandName, double iLong, double iLat, double iElev, String iWebId) {

        this.ident = identity;
        this.name = islandName;
        this.longitude = iLong;
        this.latitude = iLat;
        this.elevation = iElev;
        this.webId = iWebId;

    }


    double getBearing() {
        return this.bearing;
    }

    public double getDistance() {
        return this.distance;
    }

    public double getElevation() {
        return this.elevation;
    }

    public int getIdent() {
        return this.ident;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    public String getName() {
        return this.name;
    }

    public String getWebId() { return this.webId;}

    void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    void setElevationAngle(double elevationAngle) {
        this.elevationAngle = elevationAngle;
    }
}

/*
 * Carries one reading as values fixed at construction, so a consumer sees the three angles exactly
 * as they were taken together.
 */
package com.melnerex.islandsar;

/**
 * One orientation reading: azimuth, pitch and roll in degrees.
 */
class OrientationEvent {
    private final double azimuth;
    private final double pitch;
    private final double roll;

    OrientationEvent(double azimuth, double pitch, double roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    double getAzimuth() {
        return azimuth;
    }

    double getPitch() {
        return pitch;
    }

    double getRoll() {
        return roll;
    }
}

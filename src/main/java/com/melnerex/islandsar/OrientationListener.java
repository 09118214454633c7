/*
 * Callback for receivers of azimuth, pitch and roll updates.
 */
package com.melnerex.islandsar;

interface OrientationListener
{
    void onOrientationChanged(OrientationEvent event);
}

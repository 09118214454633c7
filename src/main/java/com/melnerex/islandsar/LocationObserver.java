/*
 * Callback that LocationTracker calls with each accepted fix.
 */
package com.melnerex.islandsar;

import android.location.Location;

interface LocationObserver {
	void onLocation(Location l);
}

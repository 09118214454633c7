/*
 * Tracks the device location through a GPS listener and a network listener, each holding its own
 * latest fix. start gets the LocationManager, creates the listeners once and registers them; stop
 * unregisters them. When a listener accepts a fix, it reloads nearby islands using distances from
 * shared preferences and notifies the registered observers. On a live update it also starts a
 * background reverse geocode, whose address getAddress reports. getBestLocation prefers GPS, then
 * network, then a placeholder, and treats a latitude or longitude of exactly 0 as no fix.
 */
package com.melnerex.islandsar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class LocationTracker {
	/**
	 * Returned when neither listener has a usable fix; one shared instance, so callers can compare
	 * against it.
	 */
	private static final Location UNKNOWN_LOCATION = new Location("Unknown");
	private ProgressDialog progressDialog = null;
	private LocationManager locationManager = null;
	/**
	 * Index 0 is the GPS listener; start, getBestLocation and getLocationOrStartGps depend on this
	 * order.
	 */
	private ProviderListener listeners[] = null;
	/**
	 * Shared by both listeners. Observers already added before start also receive the last-known
	 * fix restored in the ProviderListener constructor.
	 */
	private final List observers = new ArrayList();
	private LaunchCounter primaryListener = AppState.INSTANCE.getLaunchCounter();
	private boolean started = false;

	private class ProviderListener implements LocationListener {
		Location location;
		LocationManager manager;
		String address, providerName;
		long lastUpdateMillis;

		/**
		 * Runs on the GeocodeTask background thread. It copies the fix so the lookup does not read
		 * a Location being changed. Only the first line of the first result is stored; on failure
		 * or no result the previous address stays.
		 */
		private void reverseGeocode() {
			Context mContext = AppState.INSTANCE.getAppContext();
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			try {
				Location fix;
				// The fix is copied under the lock that onLocationChanged writes it under.
				synchronized (location) {
					fix = new Location(location);
				}
				List<Address> addresses = geocoder.getFromLocation(fix
						.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					address = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
                e.printStackTrace();
			}
		}

		/**
		 * Starts with an empty Location named after the provider. If a last-known fix is available
		 * it takes that fix instead, loads nearby islands and notifies observers at once. A
		 * SecurityException keeps the empty one. lastUpdateMillis starts now even without a fix,
		 * so the 60-second rule counts from construction.
		 */
		ProviderListener(String provider, LocationManager mManager) {
			this.manager = mManager;
			location = new Location(provider);
			Location storeLoc = null;
			try {
				storeLoc = manager.getLastKnownLocation(provider);
			} catch (SecurityException ex) {
			}
			if (storeLoc != null) {
				location = storeLoc;
				AppState instance = AppState.INSTANCE;
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(instance.getAppContext());

				int priorityListDistance = settings.getInt("mindistance", 0);
				int selectedListDistance = settings.getInt("distance",
						AppState.defaultDistance);
				instance.getIslandDatabase().loadNearbyIslands(location,
						priorityListDistance, selectedListDistance);
				for (Iterator i = observers.iterator(); i.hasNext();) {
					LocationObserver bo = (LocationObserver) i.next();
					bo.onLocation(location);
				}
			}
			lastUpdateMillis = System.currentTimeMillis();
			providerName = provider;
		}

		private class GeocodeTask extends AsyncTask<String, Void, Void> {
			@Override
			protected Void doInBackground(String... params) {
				return geocodeInBackground(params);
			}
			@Override
			protected void onPostExecute(Void result) {
				onGeocodeResult(result);
			}
			protected Void geocodeInBackground(String... URL) {
				reverseGeocode();
				return null;
			}
			protected void onGeocodeResult(Void result) {
			}
		}

		String getAddress() {
			return address;
		}

		public Location getLocation() {
			return location;
		}

		@Override
		public void onLocationChanged(Location mlocation) {
			// A latitude or longitude of exactly 0 is rejected, so fixes on the equator or prime
			// meridian are ignored.
			if (mlocation != null && mlocation.getLatitude() != 0
					&& mlocation.getLongitude() != 0) {
				AppState instance = AppState.INSTANCE;
				if (instance.getLocationTracker().progressDialog != null) {
					instance.getLocationTracker().progressDialog.dismiss();
				}
				float distance = location.distanceTo(mlocation);
				float timeDiff = System.currentTimeMillis() - lastUpdateMillis;

				int gained = 0;

				// gained is stored accuracy minus new accuracy in metres, truncated toward zero.
				// Stored 20 and new 35 gives -15 and the fix is dropped, while new 20.5 gives
				// (int)(-0.5) = 0 and passes. A stored fix without accuracy leaves 0, so any fix
				// passes.
				if (location.hasAccuracy()) {
					gained = (int) (location.getAccuracy() - mlocation
							.getAccuracy());
				}
				// This ensures accuracy is not decreased
				if (gained >= 0) {
					// Accepted only after moving over 10 m or after more than 60 s: 5 m after 30 s
					// is dropped, and 5 m after 61 s is kept.
					if (distance > 10 || timeDiff > 60000) {
						// Written under the same lock that reverseGeocode copies under.
						synchronized (location) {
							location.set(mlocation);
						}
						lastUpdateMillis = System.currentTimeMillis();

						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(instance.getAppContext());
						int priorityListDistance = settings.getInt("mindistance", 0);
						int selectedListDistance = settings.getInt("distance",
								AppState.defaultDistance);

						// Islands and observers get mlocation itself, not the stored copy.
						instance.getIslandDatabase().loadNearbyIslands(mlocation,
								priorityListDistance, selectedListDistance);
						for (Iterator i = observers.iterator(); i.hasNext();) {
							LocationObserver bo = (LocationObserver) i.next();
							bo.onLocation(mlocation);
						}
						// One new task per accepted fix; its result lands in address.
						new GeocodeTask().execute("");
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Resends the stored fix, which may still be the empty Location at 0,0 if none was
			// received.
			for (Iterator i = observers.iterator(); i.hasNext();) {
				LocationObserver bo = (LocationObserver) i.next();
				bo.onLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Creates the dialog once and reuses it; it is indeterminate and cancelable, and the next
	 * valid fix from either listener dismisses it. If the framework has no "titleDivider" view,
	 * the styling is skipped.
	 */
	private void showProgressDialog() {
		ContextThemeWrapper themedContext =
				new ContextThemeWrapper(
						AppState.INSTANCE.getActivity(),
						R.style.AlertDialogCustom);
		AppState instance = AppState.INSTANCE;
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(themedContext, instance.getAppContext().getResources().getString(R.string.searching_gps), instance.getAppContext().getResources().getString(R.string.tap_to_improve_gps_precision), true, true);
		}

		int titleDividerId = AppState.INSTANCE.getAppContext().getResources()
				.getIdentifier("titleDivider", "id", "android");

		View titleDivider = progressDialog.findViewById(titleDividerId);

		if (titleDivider != null) {
			titleDivider.setBackgroundColor(AppState.INSTANCE.getAppContext().getResources()
					.getColor(android.R.color.transparent));
		}
	}

	/**
	 * Returns the first non-null address in listener order, GPS first, or "" if start has not run
	 * or nothing was found.
	 */
	String getAddress() {
		if (locationManager != null) {
			for (ProviderListener listener : listeners) {
				String addr = listener.getAddress();
				if (addr != null) {
					return addr;
				}
			}
		}
		return "";
	}

	/**
	 * Returns the listener's own Location object, which later fixes overwrite in place.
	 */
	Location getBestLocation() {
		if (locationManager != null) {
			Location location = listeners[0].getLocation();
			// listeners[1] is the "network" provider
			if (location == null || location.getLatitude() == 0
					|| location.getLongitude() == 0) {
				location = listeners[1].getLocation();
			}
			if (location != null && location.getLatitude() != 0
					&& location.getLongitude() != 0) {
				return location;
			}
		}
		return UNKNOWN_LOCATION;

	}

	/**
	 * Checks GPS only. If GPS has no fix and is enabled, it shows the progress dialog and still
	 * returns the GPS listener's empty Location, not UNKNOWN_LOCATION.
	 */
	Location getLocationOrStartGps() {
		if (locationManager != null) {
			Location location = listeners[0].getLocation();
			if (location != null && location.getLatitude() != 0
					&& location.getLongitude() != 0) {
				return location;
			} else if (!isGpsDisabled()) {
				showProgressDialog();
			}
			return location;
		}
		return UNKNOWN_LOCATION;

	}

	boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppState.INSTANCE
				.getAppContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	/**
	 * Needs start to have set locationManager.
	 */
	boolean isGpsDisabled() {
		return !locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Each provider is registered in its own try, so one failing for lack of permission or a
	 * missing provider does not stop the other. Intervals of 0 deliver every update, and
	 * onLocationChanged does the filtering.
	 */
	void start() {
		if (locationManager == null) {
			locationManager = (LocationManager) AppState.INSTANCE
					.getAppContext().getSystemService(
							Context.LOCATION_SERVICE);
		}
		if (listeners == null) {
			listeners = new ProviderListener[] {
					new ProviderListener(LocationManager.GPS_PROVIDER,
							locationManager),
					new ProviderListener(LocationManager.NETWORK_PROVIDER,
							locationManager) };
		}
		try {
			if (locationManager != null) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, listeners[0]);
			}
		} catch (SecurityException | IllegalArgumentException ex) {
		}
		try {
			if (locationManager != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, listeners[1]);
			}
		} catch (SecurityException | IllegalArgumentException ex) {
		}
	}

	void addObserver(LocationObserver o) {
		observers.add(o);
	}

	void removeObserver(LocationObserver o) {
		observers.remove(o);
	}

	/**
	 * Keeps the manager and listeners, so a later start registers the same listeners with their
	 * stored fixes.
	 */
	void stop() {
		if (locationManager != null && listeners != null) {
			for (ProviderListener listener : listeners) {
				try {
					locationManager.removeUpdates(listener);
				} catch (Exception ex) {
				}
			}
		}
	}
}

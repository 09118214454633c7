/*
 * Holds the app's process-wide references in a single enum instance, so the fragment, camera
 * controller and other classes reach the activity, settings, trackers, island database and API
 * client through AppState.INSTANCE instead of passing them around. Each field is null until its
 * setter or init runs, and the getters do no checks. ArFragment dereferences the orientation and
 * location trackers directly but null-checks the launch counter, so the trackers must be set
 * before its view is created.
 */
package com.melnerex.islandsar;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public enum AppState {
    INSTANCE;

    /**
     * Serves both as the seek bar's upper bound and as the default stored maximum distance; it is
     * a mutable static, so changing it affects every later read.
     */
    public static int defaultDistance = 100;
    private SettingsRepository settings;
    private OrientationSensor orientationTracker;
    private LocationTracker locationTracker;
    private IslandsAR activity;
    private Context appContext;
    private IslandDatabase islandDatabase;
    private GoogleApiClient apiClient;
    /**
     * Becomes true only through markInitialized; init does not set it.
     */
    private boolean initialized = false;
    private LaunchCounter launchCounter;

    public LaunchCounter getLaunchCounter() {
        return launchCounter;
    }

    public Context getAppContext() {
        return appContext;
    }

    public IslandDatabase getIslandDatabase() {
        return islandDatabase;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public IslandsAR getActivity() {
        return activity;
    }

    public OrientationSensor getOrientationTracker() {
        return orientationTracker;
    }

    public SettingsRepository getSettings() {
        return settings;
    }

    /**
     * Only sets the activity, app context and settings; the trackers, database, API client and
     * counter are set separately.
     */
    void init(final IslandsAR activity) {
        setActivity(activity);
        // setActivity runs first, so appContext is already set when the settings repository is
        // built from the activity.
        setSettings(new SettingsRepository(activity));
    }

    public boolean isActivityVisible() {
        return activity.incrementAndCheckLimit();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isActivityFinishing() {
        return activity.isWithinFreeLimit();
    }

    public void setLaunchCounter(final LaunchCounter launchCounter) {
        this.launchCounter = launchCounter;
    }

    public void setIslandDatabase(final IslandDatabase islandDatabase) {
        this.islandDatabase = islandDatabase;
    }

    public void setApiClient(final GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void markInitialized() {
        initialized = true;
    }

    public void setLocationTracker(final LocationTracker locationTracker) {
        this.locationTracker = locationTracker;
    }

    void setActivity(final IslandsAR activity) {
        this.activity = activity;
        // The application context is kept alongside the activity so preference and permission
        // lookups can use a context that outlives any one activity instance.
        this.appContext = activity.getApplicationContext();
    }

    public void setOrientationTracker(final OrientationSensor orientationTracker) {
        this.orientationTracker = orientationTracker;
    }

    void setSettings(final SettingsRepository settings) {
        this.settings = settings;
    }
}

/*
 * Main screen of the app. onCreate registers the activity with the shared AppState, asks for
 * permissions, loads settings and purchase flags, and builds the drawer and navigation. It opens
 * the stored default view mode, then creates the database, orientation sensor, Google API client
 * and location tracker, and hands each one to AppState. Navigation choices go through
 * MenuActions.MenuInfo, and the lifecycle callbacks refresh the selected navigation item. A
 * persisted call counter in the "PREFS_IAP" preferences allows five limited calls unless AppState
 * is marked initialized.
 */
package com.melnerex.islandsar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import billing.IabHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.material.navigation.NavigationView;
import com.melnerex.islandsar.perms.PermissionRequester;
import permissions.Callback;

import java.util.Arrays;
import java.util.List;

public class IslandsAR extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static so other classes can reach the billing helper and product ids; both are assigned anew
     * in each onCreate.
     */
    static IabHelper iabHelper;
    static List<String> productIds;
    static String SKU_AR_PREMIUM = "islandar_premium";
    static String SKU_AR_MAP = "islandar_map_functionality";
    private final String LOG_TAG = IslandsAR.class.getSimpleName();
    protected LaunchCounter mfcInstance;
    LocationTracker locationService;
    OrientationSensor sensorService;
    /**
     * Number of limited calls used so far. It is read from "nb_limited_call" in onCreate and
     * written back by isWithinFreeLimit and incrementAndCheckLimit.
     */
    public int nbCalled;
    /**
     * View mode read from settings at creation; a back press from any other mode returns here.
     */
    private MenuActions.MenuInfo defaultMode;
    private NavigationMenuHolder menuHolder;
    private IslandDatabase dbHelper;

    private void googleApiClientOnConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * "Continue" on the GPS dialog starts the location settings check, which can show the system
     * prompt to turn location on.
     */
    private void onLocationDialogPositiveClick(DialogInterface dialog, int id) {
        startLocationUpdates();
    }

    private void onLocationDialogNegativeClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Shown from onResume whenever the location tracker reports GPS as disabled.
     */
    private void showGpsDisabledAlertToUser() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.location_service));
            alertDialogBuilder.setMessage(getResources().getString(R.string.gps_disabled));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.continueButton),
                    (dialog, id) -> onLocationDialogPositiveClick(dialog, id));
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                    (dialog, id) -> onLocationDialogNegativeClick(dialog, id));
            AlertDialog alert = alertDialogBuilder.show();
        hideAlertDividerOnDialog(alert);
    }

    /**
     * Looks up the platform's "titleDivider" view by name. If the id or the view is absent,
     * divider is null and the dialog is left as it is.
     */
    private void hideAlertDividerOnDialog(Dialog alert) {
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = alert.findViewById(dividerId);
            if (divider!=null)
            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

    private void checkPermission() {
        // Below Android M, permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        int sdkInt = Build.VERSION.SDK_INT;
        Callback permissionResult = new Callback() {
            @Override
            public void onGranted() {
                // Location tracking is started again once the permission is granted.
                locationService.start();
                super.onGranted();
            }

            @Override
            public void onDenied() {
                super.onDenied();
            }
        };
        // From Android 13 (TIRAMISU) on, the storage write permission is left out of the request;
        // only location and camera are asked for.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            PermissionRequester.request(AppState.INSTANCE.getAppContext(), permissionResult,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.CAMERA"});
        } else {
            PermissionRequester.request(AppState.INSTANCE.getAppContext(), permissionResult,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA"});
        }
    }

    /**
     * Returns true only when it actually closed an open drawer, so onBackPressed can treat the
     * press as used.
     */
    private boolean collapseDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    private void locationSettingsCallback(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
            // Only a status that needs user action is handled. It opens the system resolution
            // dialog with request code 1000 on the activity held by AppState. Other statuses, and
            // a failure to send the intent, are ignored.
            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    Activity activity = AppState.INSTANCE.getActivity();
                    status.startResolutionForResult(activity, 1000);
                } catch (IntentSender.SendIntentException e) {
                }
            }
    }

    /**
     * Stops sensors and location updates, calls the launch counter's onStart, disconnects the API
     * client if one exists, and closes the database before finishing. An SQLException from close
     * is ignored so the activity still finishes.
     */
    private void onExitConfirmClick(DialogInterface dialog, int id) {
        dialog.cancel();
        sensorService.unregister();
        locationService.stop();
        mfcInstance.onStart();
        if (AppState.INSTANCE.getApiClient() != null)
                AppState.INSTANCE.getApiClient().disconnect();
        try { dbHelper.close(); } catch (SQLException e) { }
        finish();
    }

    private static void onExitCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Saves the current count without raising it. It returns true when AppState is initialized or
     * at most five calls are used: 5 gives true, 6 gives false.
     */
    public boolean isWithinFreeLimit() {
    getSharedPreferences("PREFS_IAP", 0).edit().putInt("nb_limited_call", nbCalled).apply();
        return AppState.INSTANCE.isInitialized() || nbCalled <= 5;
    }

    public void refreshNavigation() {
        menuHolder.getSelectedItem().refresh(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            collapseDrawer();
            MenuActions.MenuInfo.fromValue(item.getItemId()).open(this, item);
        } catch (Exception e) { e.printStackTrace(); }
        mfcInstance.onStop();
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press. In the default mode, the user is asked
        // whether to exit. In any other mode, the default is selected and reopened through the
        // normal selection path.
        if (collapseDrawer()) return;
        if (defaultMode.equals(menuHolder.getSelectedItem())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Islands AR");
            alertDialogBuilder.setMessage(getResources().getString(R.string.exit_app));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.exit_ok),
                    (dialog, id) -> onExitConfirmClick(dialog, id));
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.exit_no),
                    (dialog, id) -> onExitCancelClick(dialog, id));
            AlertDialog alert = alertDialogBuilder.show();
            hideAlertDividerOnDialog(alert);
        } else {
            menuHolder.setSelectedItem(defaultMode);
            onNavigationItemSelected(menuHolder.getSelectedMenuItem());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppState appState = AppState.INSTANCE;
        // Runs before checkPermission, which reads the app context from AppState.
        appState.init(this);

        checkPermission();

        SettingsRepository settings = appState.getSettings();
        settings.initPreferences();
        settings.registerListener(this);

        // The layout must be set before the toolbar, drawer and navigation menu are looked up
        // below.
        setContentView(R.layout.activity_islands_ar);

        iabHelper = new IabHelper();
        productIds = Arrays.asList(new String[]{SKU_AR_PREMIUM, SKU_AR_MAP});
        MyIAPActivity.storePurchaseState(this, productIds);

        mfcInstance = new LaunchCounter(this);
        appState.setLaunchCounter(mfcInstance);
        mfcInstance.onPause();
        mfcInstance.onResume();

        // Both purchase flags default to true when they were never stored. map_ok marks AppState
        // initialized, which lifts the five-call limit.
        SharedPreferences bp = getSharedPreferences("PREFS_IAP", 0);
        boolean okProducts = bp.getBoolean("premium_ok", true);
        boolean okMapProducts = bp.getBoolean("map_ok", true);
        nbCalled = bp.getInt("nb_limited_call", 0);
        if (okProducts) mfcInstance.markPromptShown();
        if (okMapProducts) appState.markInitialized();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The toolbar is wired to the drawer toggle and then hidden.
        toolbar.setVisibility(View.GONE);

        // The menu holder starts with the stored mode selected, and that mode is opened at once.
        defaultMode = settings.getViewMode();
        menuHolder = new NavigationMenuHolder(this, defaultMode);
        onNavigationItemSelected(menuHolder.getSelectedMenuItem());

        appState.setIslandDatabase(dbHelper = new IslandDatabase(this, "IslandsAR.db",
                getDatabasePath("IslandsAR.db").getPath()));
        appState.setOrientationTracker(sensorService = new OrientationSensor(this));
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        // enableAutoManage ties the client's connection to this activity's lifecycle; connect is
        // also called directly here.
        appState.setApiClient(builder.addApi(LocationServices.API)
                .enableAutoManage(this, 0, this::googleApiClientOnConnectionFailed).build());
        if (appState.getApiClient() != null)
            appState.getApiClient().connect();
        appState.setLocationTracker(locationService = new LocationTracker());
        // Started here as well as from the permission callback, so tracking begins even when no
        // permission request is made.
        locationService.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshNavigation();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The next instance starts its own sensors and location updates.
        sensorService.unregister();
        locationService.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        refreshNavigation();
        return true;
    }

    @Override
    protected void onPause() {
        refreshNavigation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshNavigation();
        // The database is checked on every resume; an SQLException here is ignored.
        try { dbHelper.ensureDatabase(); } catch (SQLException e) { }
        if (locationService.isGpsDisabled())
            showGpsDisabledAlertToUser();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Applies an editor with no changes; the changed key is not read.
        prefs.edit().apply();
    }

    /**
     * Asks for high-accuracy updates every 30 s (30000 ms), at most every 5 s. setAlwaysShow
     * requests the settings prompt even when location is only partly off. The outcome goes to
     * locationSettingsCallback.
     */
    public void startLocationUpdates() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30000L);
        mLocationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(AppState.INSTANCE.getApiClient(), builder.build())
                .setResultCallback(result -> locationSettingsCallback(result));
    }

    public NavigationMenuHolder getNavigator() {
        return menuHolder;
    }

    /**
     * Counts the call before checking. A stored 5 becomes 6 and is saved, so the method returns
     * false unless AppState is initialized.
     */
    public boolean incrementAndCheckLimit() {
        SharedPreferences bp = getSharedPreferences("PREFS_IAP", 0);
        nbCalled++;
        bp.edit().putInt("nb_limited_call", nbCalled).apply();
        return AppState.INSTANCE.isInitialized() || nbCalled <= 5;
    }
}

/*
 * Drives the main activity under Robolectric, covering the splash handover, the drawer menu, back
 * handling, swipes between feature views and the nearby island list. startMain, select, shown and
 * moveTo are static helpers that the other screen tests also use. Every controller that startMain
 * builds goes into one static list, and closeScreens tears all of them down after each test.
 */
package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Static, because startMain is static and other test classes call closeScreens through a new
     * instance to empty this same list.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** The app keeps one instance of each menu fragment, so each test's screens are closed after it. */
    @After
    public void closeScreens() {
        // Steps each activity through pause, stop and destroy in lifecycle order before the list
        // is cleared.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        started.clear();
    }

    static IslandsAR startMain() {
        // The location and camera permissions are granted before the activity is built, so its
        // setup already holds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        ActivityController<IslandsAR> controller = Robolectric.buildActivity(IslandsAR.class).setup();
        started.add(controller);
        // Runs the tasks that startup posted to the main looper before the activity is handed
        // back.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static void select(IslandsAR activity, MenuActions.MenuInfo info) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Looks up the menu item by the enum's ordinal, so this relies on the menu using ordinals
        // as item ids.
        activity.onNavigationItemSelected(menu.findItem(info.ordinal()));
        ShadowLooper.idleMainLooper();
    }

    static Fragment shown(IslandsAR activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    static void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Accuracy of 5 m; simulateLocation passes the fix to registered listeners, and the looper
        // idle lets them act on it.
        here.setAccuracy(5);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherSplashHandsOverToMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MySplashScreen.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MySplashScreen.class, launch).setup();
        Intent next = null;
        // Waits up to 100 tries of 100 ms, about ten seconds, for the splash to start the next
        // activity.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(IslandsAR.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        IslandsAR activity = startMain();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // One menu item for each enum value.
        assertEquals(MenuActions.MenuInfo.values().length, menu.size());
        assertTrue(shown(activity) instanceof IslandListFragment);
        Class<?>[] screens = {MySettingActivity.class, MyIAPActivity.class, MyPolicyActivity.class, MyAboutActivity.class};
        MenuActions.MenuInfo[] items = {MenuActions.MenuInfo.SETTINGS, MenuActions.MenuInfo.PURCHASE,
                MenuActions.MenuInfo.PRIVACY, MenuActions.MenuInfo.ABOUT};
        // screens[i] is the activity that items[i] should start; getNextStartedActivity takes each
        // intent off the queue.
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backClosesDrawerThenAsksToExit() {
        IslandsAR activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false turns animation off, so the drawer is open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // With the drawer open, back only closes it and shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A second back, with the drawer closed, asks to exit with the exit_app text.
        assertEquals(activity.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
    }

    /** A fling on the frame around the content, as it gets the touches that its children leave. */
    private static void fling(View frame, float fromX, float toX) {
        // Calls the frame's touch listener directly with down, move and up at y = 100, 10 ms
        // apart, moving through the midpoint.
        View.OnTouchListener listener = shadowOf(frame).getOnTouchListener();
        long t = android.os.SystemClock.uptimeMillis();
        listener.onTouch(frame, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        listener.onTouch(frame, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        listener.onTouch(frame, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipesMoveWithinFeatureGroupAndStopAtItsEnds() {
        IslandsAR activity = startMain();
        View frame = activity.findViewById(R.id.mapsframeLayout);
        // A leftward fling on the list, the first of the group, has nothing before it and changes
        // nothing.
        fling(frame, 300, 50);
        assertTrue(shown(activity) instanceof IslandListFragment);
        // Rightward flings step forward: list, then AR view, then map.
        fling(frame, 50, 300);
        assertTrue(shown(activity) instanceof ArFragment);
        // The navigator's selection follows the swipe, not only the fragment.
        assertEquals(MenuActions.MenuInfo.AR_VIEW, activity.getNavigator().getSelectedItem());
        fling(frame, 50, 300);
        assertTrue(shown(activity) instanceof MapFragment);
        // The map, last of the group, takes swipes for itself.
        fling(frame, 300, 50);
        assertTrue(shown(activity) instanceof MapFragment);
    }

    @Test
    public void backFromAnotherFeatureViewReturnsToTheDefault() {
        IslandsAR activity = startMain();
        // Opening the AR view from the drawer rather than by swiping; back must still lead to the
        // list.
        select(activity, MenuActions.MenuInfo.AR_VIEW);
        assertTrue(shown(activity) instanceof ArFragment);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof IslandListFragment);
    }

    @Test
    public void listViewShowsNearbyIslandsNearestFirst() {
        IslandsAR activity = startMain();
        moveTo(28.05, -17.15);
        ExpandableListView list = activity.findViewById(R.id.islands_list);
        // Measuring and laying out the list creates its row views, so getChildAt(0) below returns
        // a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // From this position La Gomera is nearest and La Palma farthest of the four islands
        // listed.
        String[] nearestFirst = {"La Gomera", "Tenerife", "El Hierro", "La Palma"};
        assertEquals(nearestFirst.length, list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < nearestFirst.length; i++) {
            assertEquals(nearestFirst[i], ((Place) list.getExpandableListAdapter().getGroup(i)).getName());
        }
        Place second = (Place) list.getExpandableListAdapter().getGroup(1);
        assertEquals("Altitude : 3715.0 m", second.getSubtitle());
        // The distance text is kept in the url field, with one decimal place.
        assertTrue(second.getUrl().matches("Distance : \\d+\\.\\d Km"));
        TextView name = list.getChildAt(0).findViewById(R.id.place_name);
        assertEquals("La Gomera", name.getText().toString());
    }

    @Test
    public void storedViewModeOutOfRangeFallsBackToListView() {
        // Values outside the enum's range, above or below, fall back to the list view; a valid
        // ordinal maps back to its own item.
        assertEquals(MenuActions.MenuInfo.LIST_VIEW, MenuActions.MenuInfo.fromValue(99));
        assertEquals(MenuActions.MenuInfo.LIST_VIEW, MenuActions.MenuInfo.fromValue(-1));
        assertEquals(MenuActions.MenuInfo.ABOUT, MenuActions.MenuInfo.fromValue(MenuActions.MenuInfo.ABOUT.ordinal()));
    }
}

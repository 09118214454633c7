/*
 * Drives the AR screen under Robolectric: the app is started through MainScreenTest, the AR drawer
 * item is selected, and the preview TextureView is offered a surface by hand. Text drawing is
 * caught by a Canvas subclass that records each string with its x, so tests check which labels
 * appear and where. Camera permission, camera parameters, location and, in one test, the geocoder
 * are set through Robolectric shadows. One test runs a local image search server whose URL reaches
 * the app through a system property, which the @After method clears after closing that server.
 */
package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import imagesearch.ImageSearchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each text to the x of its last drawText call; it is cleared before each draw so it
     * reflects a single frame.
     */
    private final Map<String, Float> drawn = new HashMap<>();
    /**
     * Only drawText is overridden, so all other drawing goes to the 480x800 bitmap as usual; the
     * same size is used for the preview surface and the painter.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.put(text, x);
        }
    };

    private ImageSearchServer server;

    @After
    public void closeScreens() throws Exception {
        // Reuses MainScreenTest's teardown, so screens opened here are closed the same way.
        new MainScreenTest().closeScreens();
        if (server != null) {
            server.close();
            System.clearProperty("islandsar.imagesearch.url");
        }
    }

    /** Starts the app, opens the AR item of the drawer and lets the device offer the preview surface. */
    private ArFragment openArView() {
        // Registers one back-facing camera at id 0 for the AR screen to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        IslandsAR activity = MainScreenTest.startMain();
        // Camera access is denied after the main screen starts but before the AR view opens, so
        // the preview starts in its waiting state.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainScreenTest.select(activity, MenuActions.MenuInfo.AR_VIEW);
        ArFragment fragment = (ArFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Child 0 of the container is the preview; the tests read child 1 as the overlay.
        TextureView preview = (TextureView) fragment.controller.container.getChildAt(0);
        // The surface is offered with the same 480x800 size as the capturing canvas.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 800);
        return fragment;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Ten frames are drawn so smoothed values settle; only the last frame's texts remain in drawn.
     */
    private void drawSmoothed(View view) {
        for (int i = 0; i < 10; i++) {
            drawn.clear();
            view.draw(canvas);
        }
    }

    /** Grants the camera, whose preview then opens, and puts the device at sea south of Tenerife. */
    private void grantCameraAtSeaSouthOfTenerife(CameraOverlayView overlay) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Advances a full second of main-looper time, so the once-a-second retry sees the granted
        // permission and opens the camera.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The device's camera reports its view angle (Robolectric's has none).
        Camera.Parameters parameters = overlay.camera.getParameters();
        // 50 degrees of horizontal view angle decides which bearings count as in view: up to 25
        // degrees either side of the heading.
        parameters.set("horizontal-view-angle", "50");
        overlay.camera.setParameters(parameters);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(27.85, -16.63));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void arViewWaitsForTheCameraLabelsIslandsInRangeAlongTheHeadingAndTakesPictures() {
        ArFragment fragment = openArView();
        ViewGroup root = fragment.controller.container;
        CameraOverlayView overlay = (CameraOverlayView) root.getChildAt(1);
        // Without camera permission the preview waits, trying again each second.
        assertNull(overlay.camera);
        grantCameraAtSeaSouthOfTenerife(overlay);

        // Heading north: Tenerife (bearing 0, 49 km) only.
        drawSmoothed(overlay);
        assertTrue(drawn.containsKey("Tenerife"));
        assertFalse(drawn.containsKey("La Gomera"));

        // A swipe to the right turns the heading back one degree per move: 60 moves give 300.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
        for (int i = 1; i <= 60; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150 + i, 100, 0));
        }
        // The azimuth is read from the orientation tracker shared through AppState.
        assertEquals(300, AppState.INSTANCE.getOrientationTracker().getOrientation().getAzimuth(), 1e-3);
        // La Gomera (bearing 296, 66 km) is labelled with its elevation; La Palma (bearing 308) is
        // in view but 152 km away, beyond the 100 km range.
        drawSmoothed(overlay);
        assertTrue(drawn.containsKey("La Gomera"));
        // The elevation suffix is drawn as its own string, apart from the name.
        assertTrue(drawn.containsKey(" (1487 m)"));
        assertFalse(drawn.containsKey("Tenerife"));
        assertFalse(drawn.containsKey("La Palma"));

        fragment.getView().findViewById(R.id.take_picture).performClick();
        ShadowLooper.idleMainLooper();
        // The picture is saved as the content resolver's first recorded insert, into external
        // images; the shutter sound is checked through the controller's private soundPool field.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(fragment.getActivity().getContentResolver()).getInsertStatements().get(0).getUri());
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(fragment.controller, "soundPool")).wasResourcePlayed(R.raw.camera_click));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // labels' touch bounds need measured text
    public void tappedLabelFillsTheCarouselDistanceBarDropsLabelsAndIsStoredElevationInFeet() throws Exception {
        // Port 0 picks a free port; images are served from the stubs folder.
        server = ImageSearchServer.start(0, new File("stubs/imagesearch/images"));
        System.setProperty("islandsar.imagesearch.url", server.getUrl());
        // Feet are read when the overlay is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("altitudeUnit", "2").commit();
        ArFragment fragment = openArView();
        ViewGroup root = fragment.controller.container;
        CameraOverlayView overlay = (CameraOverlayView) root.getChildAt(1);
        grantCameraAtSeaSouthOfTenerife(overlay);

        // Heading north: Tenerife (49 km, 3715 m) is labelled in feet; tapping its label shows its images.
        drawSmoothed(overlay);
        // 3715 m is 12188 ft: 3715 / 0.3048 = 12188.3, shown without decimals.
        assertTrue(drawn.containsKey(" (12188 ft)"));
        // The overlay data view's first touch target is taken as Tenerife's label, the only one
        // drawn at this heading; its bounds give the point to tap.
        Rect label = ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(overlay.dataView, "touchTargets")).get(0), "bounds");
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, label.centerX(), label.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, label.centerX(), label.centerY(), 0));
        // Waits for the search started by the tap before the carousel is read.
        ImageSearchTest.awaitImageSearch();
        ViewGroup carousel = fragment.getView().findViewById(R.id.carousel);
        assertEquals(server.getUrl().replace("/w/api.php", "/images/") + "Tenerife.jpg", carousel.getChildAt(0).getTag());

        // Dragging the max thumb to 40% of the bar: the 15th touch event stores 40 km and drops Tenerife.
        View bar = fragment.getView().findViewById(R.id.distance);
        // The touch starts at the bar's right edge, on the max thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 10, 0));
        // Fourteen moves follow the down event, making the 15th event overall; the value is stored
        // then, while the finger is still down.
        for (int i = 1; i < 15; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.4f, 10, 0));
        }
        // 40 at 40% here and 60 at 60% below fit a bar that runs from 0 to 100.
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(app).getInt("distance", 0));
        drawSmoothed(overlay);
        // Tenerife, at 49 km, is beyond the new 40 km limit.
        assertFalse(drawn.containsKey("Tenerife"));
        // A short drag to 60% is stored when the finger lifts.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.4f, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, 10, 0));
        // Only two events reach the bar here, far fewer than the 15 of the drag above, so this
        // value is stored by the ACTION_UP.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, 10, 0));
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(app).getInt("distance", 0));
    }

    /** Robolectric's geocoder, answering every lookup with one address. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Every lookup gets the same one-element list, so the test does not depend on where
            // the fix is.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Los Cristianos, Tenerife");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void arViewShowsTheAddressOfTheFixAtTheTopCentre() throws Exception {
        IslandsAR activity = MainScreenTest.startMain();
        MainScreenTest.moveTo(28.05, -16.72);
        // Waits up to 100 × 50 ms = 5 s for the location tracker to resolve an address from the
        // fix.
        for (int i = 0; i < 100 && AppState.INSTANCE.getLocationTracker().getAddress().isEmpty(); i++) {
            Thread.sleep(50);
        }
        MainScreenTest.select(activity, MenuActions.MenuInfo.AR_VIEW);
        ArFragment fragment = (ArFragment) MainScreenTest.shown(activity);
        drawSmoothed(fragment.controller.container.getChildAt(1));
        // 240 is the horizontal centre of the 480-wide canvas; the text's x is checked within 1
        // pixel.
        assertEquals(240, drawn.get("Los Cristianos, Tenerife"), 1);
    }

    @Test
    public void labelsSitByBearingAgainstHeadingWithinTheViewAngle() {
        MainScreenTest.startMain();
        ArrayList<Island> islands = AppState.INSTANCE.getIslandDatabase().getIslands();
        // The database's list is cleared and refilled in place, so the overlay sees only these
        // four islands.
        islands.clear();
        for (int bearing : new int[]{355, 20, 40, 180}) {
            Island island = new Island(bearing, "at " + bearing, 0, 0, 0, "");
            // The bearing is set directly, so no location is needed to compute it.
            island.setBearing(bearing);
            islands.add(island);
        }
        ArOverlay overlay = new ArOverlay(app);
        CanvasPainter painter = new CanvasPainter();
        painter.setWidth(480);
        painter.setHeight(800);
        painter.setCanvas(canvas);
        for (int i = 0; i < 10; i++) {
            drawn.clear();
            // Ten passes, as in drawSmoothed, with a heading of 5 and null or 0 for the other
            // arguments.
            overlay.drawOverlay(painter, null, 5, 0, 0);
        }
        // Heading 5: bearing 355 is 10 degrees left (a fifth of the angle), 20 is 15 right.
        assertEquals(240 - 96, drawn.get("at 355"), 1);
        assertEquals(240 + 144, drawn.get("at 20"), 1);
        assertEquals(2, drawn.size());
    }

    @Test
    public void nearbyIslandsAreThoseWithinTheDistanceRange() {
        MainScreenTest.startMain();
        IslandDatabase database = AppState.INSTANCE.getIslandDatabase();
        // Tenerife 49 km, La Gomera 66 km, Gran Canaria 101.5 km away.
        database.loadNearbyIslands(at(27.85, -16.63), 50, 100);
        assertEquals(1, database.getIslands().size());
        assertEquals("La Gomera", ((Island) database.getIslands().get(0)).getName());
    }
}

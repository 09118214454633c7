package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.layer.Layer;
import app.map.render.MapRenderer3D;
import app.map.render.RecordingGl;
import app.markers.MarkerLayer;
import core.GroundPoint;
import core.MapConfig;
import drawables.Sprite;
import imagesearch.ImageSearchServer;
import styles.SpriteRender;
import tiles.TileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The map screen as the drawer opens it, its engine drawn through a recording GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * Records each GL call and the vertices drawn, so tests can drive frames and inspect them.
     */
    private final RecordingGl gl = new RecordingGl();
    private TileServer tiles;
    private ImageSearchServer images;
    private IslandsAR activity;
    private MyMapViewOSM3D mapView;
    private MapRenderer3D renderer;

    @After
    public void close() throws Exception {
        new MainScreenTest().closeScreens();
        // Tests that never call startApp leave these null.
        if (tiles != null) tiles.close();
        System.clearProperty("islandsar.tiles.url");
        if (images != null) images.close();
        System.clearProperty("islandsar.imagesearch.url");
    }

    private void startApp() throws Exception {
        tiles = TileServer.start(0);
        // Set before startMain, so the map's base layer fetches from this local tile server.
        System.setProperty("islandsar.tiles.url", tiles.getUrl());
        activity = MainScreenTest.startMain();
    }

    private void openMap() {
        MainScreenTest.select(activity, MenuActions.MenuInfo.MAP_VIEW);
        mapView = activity.findViewById(R.id.mapView);
        // The view is absent when the map screen shows something else, such as the limit screen.
        if (mapView != null) {
            // The renderer comes from the first layer's context; startSurface runs the surface
            // callbacks on it.
            renderer = (MapRenderer3D) ((Layer) mapView.getLayers().getLayers().get(0)).getContext().mapHost.getRenderer();
            gl.startSurface(renderer);
        }
    }

    /** Starts the tile server and the app, stands just north-east of La Gomera (28.103, -17.234) and opens the map. */
    private void openMapAtLaGomera() throws Exception {
        startApp();
        MainScreenTest.moveTo(28.105, -17.232);
        openMap();
    }

    private MarkerLayer layer(int index) {
        return (MarkerLayer) mapView.getLayers().getLayers().get(index);
    }

    /** The island layer's sprites once the redraw worker has filled it. */
    private List<Sprite> islandMarkers() throws Exception {
        // drawUntil returns false if the condition never holds. Layer 2 holds the island markers
        // and layer 1 the user's own marker.
        assertTrue(gl.drawUntil(renderer, () -> !layer(2).getSprites().isEmpty()));
        return layer(2).getSprites();
    }

    @Test
    public void locationShowsAccuracyOwnMarkerIslandMarkersAndCursor() throws Exception {
        openMapAtLaGomera();
        TextView label = activity.findViewById(R.id.accuracyLabel);
        // Coordinates are shown to two decimals.
        assertEquals("lat: 28.11 \nlon: -17.23 \naltitude: 0", label.getText().toString());
        // An accuracy of 5 m (within 30 m) shows light green.
        assertEquals(activity.getColor(R.color.light_green), label.getCurrentTextColor());

        Sprite self = (Sprite) layer(1).getSprites().get(0);
        // GroundPoint takes longitude first, then latitude.
        assertEquals(new GroundPoint(-17.232, 28.105), self.getPosition());
        List<Sprite> islands = islandMarkers();
        assertEquals(1, islands.size());
        assertEquals("La Gomera", ((Island) islands.get(0).data).getName());
        assertEquals(new GroundPoint(-17.234, 28.103), islands.get(0).getPosition());
        // The cursor set in the map's options is drawn at the view's centre, its own size.
        assertTrue(gl.drawUntil(renderer, () -> gl.drew("glTranslatef[240.0, 400.0, -2.0]")));
        assertTrue(gl.drew("glScalef[16.0, 16.0, 1.0]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomedOutIslandsClusterUnderTheirCount() throws Exception {
        openMapAtLaGomera();
        renderer.setZoom(2);
        // The islands loaded near the user lie within one radius (0.05 * 360 / (4 * 0.5) = 9 degrees).
        assertTrue(gl.drawUntil(renderer, () -> layer(2).getSprites().size() == 1 && ((Sprite) layer(2).getSprites().get(0)).data == null));
        Sprite cluster = (Sprite) layer(2).getSprites().get(0);
        // The count is drawn in dark text across the middle of the orange marker base.
        Bitmap icon = ((SpriteRender) cluster.getState().render).style.bitmap;
        int dark = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            // A pixel counts as dark on the middle row when its red is below 128.
            if (Color.red(icon.getPixel(x, icon.getHeight() / 2)) < 128) dark++;
        }
        assertTrue(dark > 0);
    }

    @Test
    public void headingUpdateTurnsTheMap() throws Exception {
        openMapAtLaGomera();
        OrientationSensor sensor = AppState.INSTANCE.getOrientationTracker();
        // A turn of 120 degrees about (1, 1, 1).
        sensor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] { 0.5f, 0.5f, 0.5f, 0.5f }).build());
        double azimuth = sensor.getOrientation().getAzimuth();
        // Over 10 degrees, so a heading left at 0 would fail the next check.
        assertTrue(Math.abs(azimuth) > 10);
        // The heading is the azimuth negated and wrapped into [0, 360): an azimuth of 90 gives
        // 270, and -90 gives 90.
        assertEquals(((360 - azimuth) % 360 + 360) % 360, renderer.getHeading(), 1e-3);
    }

    @Test
    public void headingSectorReachesAcrossNorth() {
        HeadingOverlay overlay = new HeadingOverlay();
        overlay.setVisible(true);
        // The fan is turned by 90 degrees: 265 draws the sector about 355.
        overlay.setHeading(265f);
        overlay.draw(gl.gl, 1);
        // Rim points at 0, 15, ... 345 degrees; those within 30 degrees of 355 lie on the unit circle.
        for (int i = 0; i < 24; i++) {
            // 355 ± 30 covers 325 to 385, which takes in the rim points at 330, 345, 0 and 15.
            boolean inSector = i * 15 <= 15 || i * 15 >= 330;
            // Vertex 0 is the centre; rim point i has x at 3 + 3i and y at 4 + 3i. Points outside
            // the sector sit at length 0.
            assertEquals("rim point at " + i * 15, inSector ? 1 : 0, Math.hypot(gl.vertices.get(3 + 3 * i), gl.vertices.get(4 + 3 * i)), 1e-6);
        }
    }

    @Test
    public void componentsSetAgainAfterDetachingAreDrawn() throws Exception {
        MyMapViewOSM3D view = new MyMapViewOSM3D(RuntimeEnvironment.getApplication(), null);
        view.setComponents(new MapConfig());
        // Setting null detaches the first config; the renderer must then draw the second, not the
        // first.
        view.setComponents(null);
        MapConfig next = new MapConfig();
        view.setComponents(next);
        // Reaches the surface's renderer to run its callbacks directly on the recording GL.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer surface = (GLSurfaceView.Renderer) field.get(view);
        surface.onSurfaceCreated(gl.gl, null);
        surface.onSurfaceChanged(gl.gl, 480, 800);
        surface.onDrawFrame(gl.gl);
        // 480 / 800 = 0.6.
        assertEquals(0.6f, ((MapRenderer3D) next.mapHost.getRenderer()).getAspectRatio(), 1e-6);
    }

    private void tap(float x, float y) throws Exception {
        // Down then up at the same point, 10 ms apart, makes a tap.
        mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // One frame is drawn so that the picking pass runs on the tap.
        gl.drawUntil(renderer, () -> true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingAnIslandMarkerThenItsBubbleFillsTheCarousel() throws Exception {
        images = ImageSearchServer.start(0, new File("stubs/imagesearch/images"));
        System.setProperty("islandsar.imagesearch.url", images.getUrl());
        openMapAtLaGomera();
        islandMarkers();
        // The picking pass reads the island marker, the last sprite drawn; its bubble then shows.
        tap(240, 400);
        assertTrue(gl.drawUntil(renderer, () -> gl.calls.contains("glTranslatef[0.0, 0.0, -2.0]")));
        // A tap on the bubble (drawn at its centre, in GL's upward y) loads the island's images.
        String bubble = gl.calls.get(gl.calls.indexOf("glTranslatef[0.0, 0.0, -2.0]") + 1);
        String[] xy = bubble.substring(bubble.indexOf('[') + 1).split(", ");
        // GL y runs up from the bottom; the view's y is 800 minus it.
        tap(Float.parseFloat(xy[0]), 800 - Float.parseFloat(xy[1]));
        ImageSearchTest.awaitImageSearch();
        ViewGroup carousel = activity.findViewById(R.id.carousel);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++) shown.add(carousel.getChildAt(i).getTag());
        assertEquals(Arrays.asList(images.getUrl().replace("/w/api.php", "/images/La_Gomera.jpg")), shown);
    }

    @Test
    public void baseLayerFetchesTilesFromTheTileServer() throws Exception {
        openMapAtLaGomera();
        // The tile under the user at level 13, the tile level of zoom 14 on this 480 px wide view.
        assertTrue(gl.drawUntil(renderer, () -> tiles.served().contains("/13/3426/3703")));
    }

    @Test
    public void freshInstallOwnsNothingAndTheSixthMapOpeningShowsTheLimitScreen() throws Exception {
        // A new install in a new process: no purchase answer stored, and no earlier start of this
        // JVM has marked the map purchase.
        Field initialized = AppState.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(AppState.INSTANCE, false);
        startApp();
        MyIAPActivity purchase = Robolectric.setupActivity(MyIAPActivity.class);
        // Both badges are hidden: nothing is owned.
        assertEquals(View.GONE, purchase.findViewById(R.id.textViewBadgeFirstOptionAvailable).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.textViewBadgeSecondOptionAvailable).getVisibility());
        // Each opening goes back to the list, so the next select opens the map anew.
        for (int opening = 1; opening <= 5; opening++) {
            MainScreenTest.select(activity, MenuActions.MenuInfo.MAP_VIEW);
            assertNotNull(MainScreenTest.shown(activity).getView().findViewById(R.id.mapView));
            MainScreenTest.select(activity, MenuActions.MenuInfo.LIST_VIEW);
        }
        MainScreenTest.select(activity, MenuActions.MenuInfo.MAP_VIEW);
        View shown = MainScreenTest.shown(activity).getView();
        // On the sixth opening the limit screen takes the place of the map.
        assertNull(shown.findViewById(R.id.mapView));
        assertNotNull(shown.findViewById(R.id.map_limit));
    }
}

/*
 * Builds the map engine from a MapConfig whose host supplies a MapRenderer3D, backs its base
 * polygon layer with a local HTTP server that answers every path with one 8x8 PNG and records the
 * paths, and drives the renderer headless through RecordingGl. Each test first calls startSurface,
 * then draws frames until a condition holds or feeds synthetic MotionEvents, and checks tile
 * requests, recorded GL calls, camera state (target, zoom, heading, pitch) or worker threads. The
 * @After method pauses the renderer before stopping the server.
 */
package app.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import app.markers.MarkerLayer;
import app.polygon.PolygonLayer;
import app.render.SpriteLayer;
import core.GroundPoint;
import core.MapConfig;
import drawables.Sprite;
import parsers.TileParser;
import styles.SpriteRender;
import tilesources.TileSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Builds the engine as MapFragment does and drives it with a recording GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapEngineTest {
    /**
     * Shared by the helpers below; drawUntil clears its call list before each frame, so drew looks
     * only at the last frame drawn.
     */
    private final RecordingGl gl = new RecordingGl();
    /**
     * Written from the server's handler threads and read from the test thread, hence synchronized.
     */
    private final List<String> tileRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private MapConfig config;
    private MapRenderer3D renderer;
    private PolygonLayer base;

    @Before
    public void buildEngine() throws Exception {
        // A blank image encoded once; every request gets these same bytes.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, read back below to build the tile URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tileRequests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        config = new MapConfig();
        renderer = (MapRenderer3D) config.mapHost.getRenderer();
        // The tile source covers zoom 0 to 17 and fills {zoom}/{y}/{x} into paths on the local
        // server.
        base = new PolygonLayer(new TileSource(new TileParser(), 0, 17,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/{zoom}/{y}/{x}"), 0);
        config.featureSource.setBaseLayer(base);
        // Zoom 3 here is why frameDrawsBaseTilesAndSprites expects the path /3/3/3.
        renderer.setZoom(3);
    }

    @After
    public void stop() {
        // Pausing ends the renderer's worker threads, as workersStartWithTheSurfaceAndStopOnPause
        // checks, before the server they fetch from goes away.
        renderer.onPause();
        server.stop(0);
    }

    private void startSurface() {
        gl.startSurface(renderer);
    }

    /**
     * Returns false if the condition never holds within RecordingGl's time limit, so callers wrap
     * it in assertTrue.
     */
    private boolean drawUntil(BooleanSupplier done) throws InterruptedException {
        return gl.drawUntil(renderer, done);
    }

    private boolean drew(String call) {
        return gl.drew(call);
    }

    @Test
    public void frameDrawsBaseTilesAndSprites() throws Exception {
        MarkerLayer markers = new MarkerLayer();
        config.featureSource.addLayer(markers);
        markers.addMarker(new Sprite(new GroundPoint(0, 0), null,
                SpriteRender.builder().setBitmap(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)).build(), null));
        boolean[] eventRan = { false };
        // Queued before the surface exists; the flag shows it ran during a later frame.
        renderer.pendingEvents.add((Runnable) () -> eventRan[0] = true);
        startSurface();

        // Tiles come from the server at the view's zoom, as textured meshes; the sprite is one quad.
        assertTrue(drawUntil(() -> drew("glDrawElements") && drew("glDrawArrays[" + GL10.GL_TRIANGLES + ", 0, 6]")));
        assertTrue(tileRequests.contains("/3/3/3"));
        // A queued GL event runs between fast frames too.
        assertTrue(drawUntil(() -> eventRan[0]));
        // A sprite without render state is not drawn and has no projection.
        assertNull(new SpriteLayer(markers, renderer.getProjection().getProjector(), null)
                .project(new Sprite(new GroundPoint(0, 0), null, null, null), renderer.getViewState(), null));
    }

    /**
     * Builds one MotionEvent from x, y pairs: pointer i gets id i and the i-th pair, so two pairs
     * make a two-pointer event; an odd trailing value is dropped by the integer division. Returns
     * whether the renderer consumed the event.
     */
    private boolean touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, x and y precision 1, and meta state, buttons, device, edge
        // flags, source and flags 0.
        return renderer.onTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Plays a whole two-finger gesture: first finger down at the first pair, second down with both
     * pairs, each move in order, then the second and first fingers up at the last move's points;
     * moves needs at least one entry.
     */
    private void twoFingers(float[] down, float[]... moves) {
        touch(MotionEvent.ACTION_DOWN, down[0], down[1]);
        touch(MotionEvent.ACTION_POINTER_2_DOWN, down);
        for (float[] move : moves) touch(MotionEvent.ACTION_MOVE, move);
        touch(MotionEvent.ACTION_POINTER_2_UP, moves[moves.length - 1]);
        touch(MotionEvent.ACTION_UP, moves[moves.length - 1][0], moves[moves.length - 1][1]);
    }

    @Test
    public void dragPansPinchZoomsTwistRotates() {
        startSurface();
        double north = renderer.getTarget().y;
        touch(MotionEvent.ACTION_DOWN, 240, 400);
        touch(MotionEvent.ACTION_MOVE, 240, 500);
        touch(MotionEvent.ACTION_UP, 240, 500);
        // Dragging the map down brings the ground further north under the centre.
        assertTrue(renderer.getTarget().y > north);

        float zoom = renderer.getZoomLevel();
        // The fingers spread on a vertical line from 200 apart to 400 apart, doubling their span;
        // the check asks only for more than 0.2 of a zoom level.
        twoFingers(new float[] { 240, 300, 240, 500 }, new float[] { 240, 250, 240, 550 }, new float[] { 240, 200, 240, 600 });
        assertTrue(renderer.getZoomLevel() > zoom + 0.2f);

        assertEquals(0, renderer.getHeading(), 0);
        // The pair starts level 200 apart; the left finger then goes 100 lower and the right 100
        // higher, a twist about (240, 400). Accepting 1 to 359 lets the heading turn either way
        // while ruling out 0.
        twoFingers(new float[] { 140, 400, 340, 400 }, new float[] { 140, 450, 340, 350 }, new float[] { 140, 500, 340, 300 });
        assertTrue(renderer.getHeading() > 1 && renderer.getHeading() < 359);
    }

    @Test
    public void gesturesGoOnAfterALiftedFingerACancelAndAScroll() {
        startSurface();
        // The first finger lifts and presses again while the second stays; both then move up: a tilt.
        touch(MotionEvent.ACTION_DOWN, 140, 400);
        touch(MotionEvent.ACTION_POINTER_2_DOWN, 140, 400, 340, 400);
        // ACTION_POINTER_2_DOWN carries pointer index 1, while plain ACTION_POINTER_UP and
        // ACTION_POINTER_DOWN carry index 0, the first finger.
        touch(MotionEvent.ACTION_POINTER_UP, 140, 400, 340, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN, 140, 400, 340, 400);
        // Both fingers move up together in 20-pixel steps: 380, 360, 340, 320.
        for (int y = 380; y >= 320; y -= 20) touch(MotionEvent.ACTION_MOVE, 140, y, 340, y);
        touch(MotionEvent.ACTION_POINTER_2_UP, 140, 320, 340, 320);
        touch(MotionEvent.ACTION_UP, 140, 320);
        assertTrue(renderer.getPitch() < 89);

        // After a cancelled two-finger gesture one finger pans again.
        touch(MotionEvent.ACTION_DOWN, 240, 300);
        touch(MotionEvent.ACTION_POINTER_2_DOWN, 240, 300, 240, 500);
        touch(MotionEvent.ACTION_MOVE, 240, 250, 240, 550);
        // The cancel ends the gesture with no pointer-up events, so the pan below checks that the
        // cancel alone clears the two-finger state.
        touch(MotionEvent.ACTION_CANCEL, 240, 250, 240, 550);
        double north = renderer.getTarget().y;
        touch(MotionEvent.ACTION_DOWN, 240, 400);
        touch(MotionEvent.ACTION_MOVE, 240, 500);
        touch(MotionEvent.ACTION_UP, 240, 500);
        assertTrue(renderer.getTarget().y > north);

        // A scroll moves the map as a drag down does; the finger then pans on from where it is.
        touch(MotionEvent.ACTION_DOWN, 240, 600);
        touch(MotionEvent.ACTION_MOVE, 240, 650);
        north = renderer.getTarget().y;
        renderer.gestureHandler.onScroll(0, 50);
        double scrolled = renderer.getTarget().y;
        assertTrue(scrolled > north);
        // A move to the same point as the last one adds no drag, so the target must stay where the
        // scroll left it, within 1e-6.
        touch(MotionEvent.ACTION_MOVE, 240, 650);
        assertEquals(scrolled, renderer.getTarget().y, 1e-6);
    }

    @Test
    public void animationsReachTheirTargets() throws Exception {
        startSurface();
        // Zoom starts at 3 from buildEngine, so right after the animation starts it must still be
        // below 4.
        renderer.setZoomAnimated(5, 200);
        renderer.setTiltAnimated(60, 200);
        renderer.setHeadingAnimated(300, 200);
        assertTrue(renderer.getZoomLevel() < 4);
        // Frames are drawn for 300 ms, longer than the 200 given to each animation; drawUntil's
        // result is ignored because its condition is only a clock.
        long end = System.currentTimeMillis() + 300;
        drawUntil(() -> System.currentTimeMillis() > end);
        assertEquals(5, renderer.getZoomLevel(), 1e-3);
        assertEquals(60, renderer.getPitch(), 1e-3);
        assertEquals(300, renderer.getHeading(), 1e-3);
    }

    @Test
    public void workersStartWithTheSurfaceAndStopOnPause() throws Exception {
        Set<Thread> workers = new HashSet<>();
        // Threads of the app.render.thread package that already exist are noted, so only threads
        // started during this test are judged at the end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getPackage().getName().equals("app.render.thread")) workers.add(thread);
        }
        // With no surface yet, a refresh must not load the base layer: its version stays 0 after a
        // 100 ms wait.
        renderer.refreshLayers();
        Thread.sleep(100);
        assertEquals(0, base.getVersion());

        startSurface();
        // Once the surface is up, the workers load the base layer and its version rises.
        assertTrue(drawUntil(() -> base.getVersion() > 0));
        assertTrue(renderer.isRunning());

        renderer.onPause();
        assertFalse(renderer.isRunning());
        // After the pause, no thread of that package may remain beyond those noted at the start.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue(!thread.getClass().getPackage().getName().equals("app.render.thread") || workers.contains(thread));
        }
    }
}

/*
 * Covers two GL helpers: a cache keyed by long values whose eviction rule a subclass supplies, and
 * TextureLoader's screen capture, driven by a dynamic GL10 proxy that fills the read buffer with
 * known pixels.
 */
package app.gl;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlHelpersTest {
    @Test
    public void aKeyPutTwiceIsOneEntryOfTheCache() {
        // The rule evicts once more than three entries are held: if the second put of key 1
        // counted as a new entry, the fourth put would make four and key 1 would be dropped.
        LruCache cache = new LruCache() {
            protected boolean removeEldestEntry(long key, Object value) {
                return size > 3;
            }
        };
        cache.put(1, "a");
        cache.put(1, "b");
        cache.put(2, "c");
        cache.put(3, "d");
        assertEquals("b", cache.get(1));
    }

    @Test
    public void screenCaptureReadsTheRowsOfTheRegion() {
        // Each pixel read from the frame holds its row, counted from the bottom, in its red byte.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                IntBuffer pixels = (IntBuffer) args[6];
                // args[1] is the y origin, args[2] the width and args[6] the buffer, so pixel i
                // gets an opaque colour whose red byte is y plus its row, i / width.
                for (int i = 0; i < pixels.capacity(); i++) pixels.put(i, 0xFF000000 | ((Integer) args[1] + i / (Integer) args[2]));
            }
            return null;
        });
        // Region at x 0, y 5, 2 wide and 3 high: the buffer holds rows 5, 6 and 7 in that order.
        Bitmap region = TextureLoader.captureScreen(gl, 0, 5, 2, 3);
        // Rows 5 to 7 from the bottom, the top one first.
        assertEquals(7, Color.red(region.getPixel(0, 0)));
        // Pixel (1, 2) sits in the bitmap's bottom row, so it holds row 5.
        assertEquals(5, Color.red(region.getPixel(1, 2)));
    }
}

package drawing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import drawables.Drawable;

/**
 * Colour-id picking: each item drawn in the picking pass gets its own colour, and the pixel under
 * a tap gives the item back.
 */
public class LightingSource {
    private final List items = new ArrayList();

    /** Clears the frame and the ids for a new picking pass. */
    public void prepare(GL10 gl) {
        // Clearing restarts the ids at 1, so colours read back from an earlier pass no longer
        // match.
        items.clear();
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }

    /** The opaque colour (ARGB) the item is drawn in. */
    public int getColor(Drawable item) {
        items.add(item);
        // Ids start at 1 so the cleared black, id 0, picks nothing; e.g. the third item gets
        // 0xFF000003.
        return 0xFF000000 | items.size();
    }

    /** The item drawn at the pixel (GL window coordinates), or null. */
    public Drawable pick(GL10 gl, int x, int y) {
        ByteBuffer pixel = ByteBuffer.allocateDirect(4);
        gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixel);
        // The id is rebuilt from red, green and blue; alpha is ignored.
        int id = (pixel.get(0) & 0xFF) << 16 | (pixel.get(1) & 0xFF) << 8 | pixel.get(2) & 0xFF;
        // Ids outside 1..size, the clear colour among them, give null.
        return id > 0 && id <= items.size() ? (Drawable) items.get(id - 1) : null;
    }
}

package texturing;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import app.gl.TextureLoader;
import tilesources.TileSource;

/**
 * Tile images as GL textures: a tile asked for is fetched in the background, and uploaded on the
 * GL thread by the next uploadPending.
 */
public class TileTextures {
    /** Texture ids by tile, 0 while loading (GL thread only). */
    private final Map ids = new HashMap();
    /** Fetched images waiting for upload. */
    private final Map loaded = new HashMap();
    /**
     * Two daemon threads: at most two fetches run at once, and they never keep the process alive.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "TileTextures");
        thread.setDaemon(true);
        return thread;
    });

    /** Forgets the textures of a lost GL context. */
    public void init(GL10 gl) {
        // Only the map is reset; ids from the lost context are not deleted, and images still
        // waiting are uploaded next time.
        ids.clear();
    }

    /** The tile's texture, or 0 (and its fetch starts) while it has none. */
    public int getTextureId(TileSource.Tile tile) {
        Integer id = (Integer) ids.get(tile);
        if (id != null) {
            return id;
        }
        // Marking 0 first means later calls return 0 without starting a second fetch for the same
        // tile.
        ids.put(tile, 0);
        loader.execute(() -> {
            Bitmap image = tile.tiles.fetch(tile.zoom, tile.x, tile.y);
            if (image != null) {
                synchronized (loaded) {
                    loaded.put(tile, image);
                }
            }
        });
        return 0;
    }

    /** Uploads the fetched images; returns how many. */
    public int uploadPending(GL10 gl) {
        int count = 0;
        synchronized (loaded) {
            for (Iterator it = loaded.entrySet().iterator(); it.hasNext(); count++) {
                Map.Entry entry = (Map.Entry) it.next();
                // Runs under the lock, so fetch threads finishing meanwhile wait until these
                // uploads are done.
                ids.put(entry.getKey(), TextureLoader.createTexture(gl, (Bitmap) entry.getValue()));
                it.remove();
            }
        }
        return count;
    }
}

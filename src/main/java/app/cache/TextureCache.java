package app.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.gl.LruCache;
import app.gl.TextureLoader;

/**
 * Textures of bitmaps, the least recently used dropped once their bytes pass the limit; the GL
 * names of dropped ones are deleted by the next purge.
 */
public class TextureCache extends LruCache {
    private final int maxBytes;
    private int bytes;
    /**
     * GL names of dropped textures wait here until purge, which needs a GL context.
     */
    private final List released = new ArrayList();

    private static class Entry {
        final Bitmap bitmap;
        final int id;

        Entry(Bitmap bitmap, int id) {
            this.bitmap = bitmap;
            this.id = id;
        }
    }

    public TextureCache(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public int getTexture(GL10 gl, Bitmap bitmap) {
        // Two bitmaps can share an identity hash; the bitmap check below tells them apart.
        long key = System.identityHashCode(bitmap);
        Entry entry = (Entry) get(key);
        if (entry == null || entry.bitmap != bitmap) {
            if (entry != null) {
                // Another bitmap under the same key: its texture is replaced and dropped.
                bytes -= entry.bitmap.getByteCount();
                released.add(entry.id);
            }
            entry = new Entry(bitmap, TextureLoader.createTexture(gl, bitmap));
            // The size is counted as the bitmap is added, and the same amount is taken off when it
            // is dropped.
            bytes += bitmap.getByteCount();
            put(key, entry);
        }
        return entry.id;
    }

    @Override
    protected boolean removeEldestEntry(long key, Object value) {
        // The newest texture stays even when it alone passes the limit.
        if (bytes <= maxBytes || size <= 1) {
            return false;
        }
        Entry entry = (Entry) value;
        bytes -= entry.bitmap.getByteCount();
        released.add(entry.id);
        return true;
    }

    /** Deletes the dropped textures; returns how many. */
    public int purge(GL10 gl) {
        for (Object id : released) {
            // Names are stored boxed as Integer.
            TextureLoader.deleteTexture(gl, (Integer) id);
        }
        int count = released.size();
        released.clear();
        return count;
    }

    /** Forgets all textures (of a lost GL context). */
    public void reset(GL10 gl) {
        // A lost context's textures went with it, so nothing is deleted and pending names are
        // dropped too.
        clear();
        bytes = 0;
        released.clear();
    }
}

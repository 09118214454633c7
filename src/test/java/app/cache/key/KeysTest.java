/*
 * Checks the equality, hash and disk-cache digest rules of two cache keys: an ObjectKey wrapping a
 * value, and the resource signature taken from a context whose configuration differs only in its
 * UI mode. Each key is fed to a fresh SHA-256 MessageDigest, so two keys that write the same bytes
 * give equal arrays.
 */
package app.cache.key;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    /**
     * Keys reach the disk cache only through updateDiskCacheKey, so hashing what they write makes
     * their bytes comparable without knowing their layout.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(md);
        return md.digest();
    }

    /**
     * The application's configuration is copied before uiMode is set, so every other field stays
     * as the device has it; the signature is then obtained from a context built on that copy.
     */
    private static Key nightKey(int uiMode) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.uiMode = uiMode;
        return AndroidResourceSignature.obtain(app.createConfigurationContext(config));
    }

    @Test
    public void objectKeysOfEqualObjectsAreEqualWithEqualDigests() throws Exception {
        // new String gives a distinct instance, so the equality below rests on equals and not on
        // identity.
        Key a = new ObjectKey(new String("v1")), b = new ObjectKey("v1");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertArrayEquals(digest(a), digest(b));
        assertNotEquals(a, new ObjectKey("v2"));
    }

    @Test
    public void nightModeKeyChangesWithNightModeOnly() throws Exception {
        // dayCar differs from day only in the UI mode type bits and night only in the night bits;
        // the key must follow the night bits alone.
        Key day = nightKey(Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL);
        Key dayCar = nightKey(Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_CAR);
        Key night = nightKey(Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL);
        assertEquals(day, dayCar);
        assertArrayEquals(digest(day), digest(dayCar));
        assertNotEquals(day, night);
        assertFalse(java.util.Arrays.equals(digest(day), digest(night)));
    }
}

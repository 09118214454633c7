/*
 * Checks that SignInCache reads an account stored as JSON in shared preferences under the default
 * account id. It must give null when nothing is stored or when the JSON does not parse.
 */
package signin;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInCacheTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SignInCache store(String json) {
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.signin", 0);
        // commit writes synchronously, so the cache built next sees both the default id 7 and the
        // JSON stored under its key.
        prefs.edit().putString("defaultGoogleSignInAccount", "7").putString("googleSignInAccount:7", json).commit();
        return new SignInCache(app);
    }

    @Test
    public void readsTheStoredDefaultAccount() {
        SignInCache cache = store("{\"id\":\"7\",\"email\":\"a@b.c\",\"expirationTime\":\"0\","
                + "\"grantedScopes\":[\"profile\"],\"obfuscatedIdentifier\":\"x\"}");
        assertEquals("a@b.c", cache.getSignInAccount().getEmail());
    }

    @Test
    public void noAccountOrBadJsonGivesNull() {
        assertNull(new SignInCache(app).getSignInAccount());
        assertNull(store("{").getSignInAccount());
    }
}

/*
 * Process-wide cache that reads the signed-in account from a private SharedPreferences file.
 * getInstance creates the single instance lazily under a static lock. getSignInAccount reads the
 * default account id, then looks up the JSON stored under a key joined from "googleSignInAccount"
 * and that id, and parses it. A missing id, a missing record or unparseable JSON each give null.
 */
package signin;

import com.google.android.gms.common.internal.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache
{
  private static SignInCache instance;
  private static final Lock instanceLock = new ReentrantLock();
  private final Lock cacheLock = new ReentrantLock();
  private final SharedPreferences preferences;
  
  SignInCache(Context context) {
    preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
  }
  
  public static SignInCache getInstance(Context context)
  {
    Preconditions.checkNotNull(context);
    instanceLock.lock();
    try
    {
      if (instance == null) {
        // The preferences come from the application context, and later calls with any other
        // context return this same instance.
        instance = new SignInCache(context.getApplicationContext());
      }
      return instance;
    }
    finally
    {
      instanceLock.unlock();
    }
  }
  
  /**
   * Example: the prefix "googleSignInAccount" and the id "abc" give "googleSignInAccount:abc".
   */
  private static final String joinKey(String prefix, String suffix)
  {
    return prefix + ":" + suffix;
  }
  
  public GoogleSignInAccount getSignInAccount()
  {
    String accountId = readPref("defaultGoogleSignInAccount");
    // TextUtils.isEmpty treats both null and an empty string as no default account.
    if (!TextUtils.isEmpty(accountId))
    {
      String accountJson = readPref(joinKey("googleSignInAccount", accountId));
      if (accountJson != null) {
        try
        {
          return GoogleSignInAccount.zab(accountJson);
        }
        // an unreadable stored account counts as no account
        catch (JSONException e) {}
      }
    }
    return null;
  }
  
  /**
   * Returns null when the key is missing. The instance lock makes concurrent reads run one at a
   * time.
   */
  protected final String readPref(String key)
  {
    cacheLock.lock();
    try
    {
      return preferences.getString(key, null);
    }
    finally
    {
      cacheLock.unlock();
    }
  }
  
}

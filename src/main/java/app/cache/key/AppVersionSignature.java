/*
 * Keeps one version key per package name for the life of the process. obtain looks the package up
 * in a concurrent map and, on a miss, builds an ObjectKey around the version code as a string.
 * putIfAbsent makes racing callers all end up with the first stored key. If the package info can't
 * be read, the key wraps a random UUID instead, so it matches no key from any other run.
 */
package app.cache.key;

import com.bumptech.glide.load.Key;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Provides cache keys based on the application's version code, one per package name.
 */
public abstract class AppVersionSignature
{
    /**
     * Entries are only added here, never removed or replaced.
     */
    private static final ConcurrentMap<String, Key> PACKAGE_NAME_TO_KEY = new ConcurrentHashMap<>();

    private static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            final String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The error is logged and null is returned, which getVersionCode turns into a random
            // key.
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
        }
        return null;
    }

    private static String getVersionCode(PackageInfo packageInfo)
    {
        // A versionCode of 42 gives the string "42"; a null info gives a fresh UUID string,
        // different on every call.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static Key obtain(Context context)
    {
        final String packageName = context.getPackageName();

        Key signature = PACKAGE_NAME_TO_KEY.get(packageName);
        if (signature == null)
        {
            signature = obtainVersionSignature(context);
            // If another thread stored a key first, that key wins and the one just built is
            // dropped, so every caller sees the same instance.
            Key existing = PACKAGE_NAME_TO_KEY.putIfAbsent(packageName, signature);
            if (existing != null)
                signature = existing;
        }
        return signature;
    }

    private static Key obtainVersionSignature(Context context)
    {
        final PackageInfo packageInfo = getPackageInfo(context);
        final String version = getVersionCode(packageInfo);
        return new ObjectKey(version);
    }
}

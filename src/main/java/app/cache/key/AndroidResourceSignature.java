/*
 * Builds a Glide cache key from two parts: the per-package version key from AppVersionSignature
 * and the night-mode bits of the Context's current configuration. Both are read once in obtain, so
 * a key obtained before a day/night switch keeps the old mode. The digest, equals and hashCode all
 * combine both parts, so images cached under another version or mode don't match.
 */
package app.cache.key;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A key that changes when the application version or the night mode
 * ({@link android.content.res.Configuration#UI_MODE_NIGHT_MASK}) changes.
 */
public final class AndroidResourceSignature implements Key
{
    private final int  nightMode;
    private final Key applicationVersion;

    private AndroidResourceSignature(final int nightMode, final Key applicationVersion)
    {
        this.nightMode = nightMode;
        this.applicationVersion = applicationVersion;
    }

    public static Key obtain(final Context context)
    {
        final Key key = AppVersionSignature.obtain(context);
        // The mask keeps only the night-mode bits of uiMode, so other UI mode bits such as the
        // device type leave the key unchanged.
        final int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new AndroidResourceSignature(nightMode, key);
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest)
    {
        // The digest is order-sensitive, so the version bytes must keep coming before the
        // night-mode bytes for stored keys to be reproduced.
        applicationVersion.updateDiskCacheKey(messageDigest);
        // Four bytes hold the int exactly, written big-endian by ByteBuffer's default order.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt(nightMode);
        messageDigest.update(byteBuffer.array());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o instanceof AndroidResourceSignature)
        {
            AndroidResourceSignature other = (AndroidResourceSignature) o;
            return nightMode == other.nightMode && applicationVersion.equals(other.applicationVersion);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Util.hashCode(applicationVersion, nightMode);
    }
}

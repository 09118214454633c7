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
public final class a_2 implements Key
{
    private final int  b;
    private final Key c;

    private a_2(final int uiMode, final Key delegate)
    {
        this.b = uiMode;
        this.c = delegate;
    }

    public static Key c(final Context context)
    {
        final Key key = AppVersionSignature.c(context);
        final int mask = Configuration.UI_MODE_NIGHT_MASK;
        // Only the night-mode bits are kept, so other uiMode changes leave the key equal.
        final int uiMode = context.getResources().getConfiguration().uiMode & mask;
        return new a_2(uiMode, key);
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest)
    {
        // Delegate bytes come first, then the mode as four big-endian bytes; changing this order
        // changes every disk key.
        c.updateDiskCacheKey(messageDigest);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt(b);
        messageDigest.update(byteBuffer.array());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o instanceof a_2)
        {
            a_2 other = (a_2) o;
            return b == other.b && c.equals(other.c);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares.
        return Util.hashCode(c, b);
    }
}

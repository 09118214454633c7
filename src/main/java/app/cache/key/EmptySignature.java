package app.cache.key;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A key that adds nothing to the cache key.
 */
public final class EmptySignature implements Key
{
    private static final EmptySignature b = new EmptySignature();

    private EmptySignature() {}

    public static EmptySignature c()
    {
        return b;
    }

    /**
     * Adds no bytes to the digest; the private constructor keeps this to one shared instance.
     */
    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest) { }

    @Override
    public String toString() { return "EmptySignature"; }
}

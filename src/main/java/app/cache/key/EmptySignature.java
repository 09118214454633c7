/*
 * Offers a single shared key whose digest update writes nothing, for places that need a signature
 * but shouldn't vary the cache key.
 */
package app.cache.key;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A key that adds nothing to the cache key.
 */
public final class EmptySignature implements Key
{
    private static final EmptySignature EMPTY_KEY = new EmptySignature();

    private EmptySignature() {}

    public static EmptySignature obtain()
    {
        return EMPTY_KEY;
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest) { }

    @Override
    public String toString() { return "EmptySignature"; }
}

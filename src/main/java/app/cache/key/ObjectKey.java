/*
 * Wraps any non-null object as a Glide cache key: the disk digest gets the object's toString
 * bytes, while equals and hashCode delegate to the object itself.
 */
package app.cache.key;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key
{
    private final Object object;

    public ObjectKey(final Object object)
    {
        // Null is rejected here, so the other methods never check for it.
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(final MessageDigest messageDigest)
    {
        // Only toString reaches the disk key, so a wrapped value needs a stable toString; CHARSET
        // is the encoding the Key interface declares.
        final byte[] data = object.toString().getBytes(CHARSET);
        messageDigest.update(data);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o instanceof ObjectKey)
        {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return object.hashCode();
    }

    @Override
    public String toString() { return "ObjectKey{" + "object=" + object + '}'; }
}

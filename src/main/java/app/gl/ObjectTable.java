/*
 * Sets up a chained hash table keyed by int. The constructor checks the capacity and load factor
 * and sizes the bucket array. clear empties every bucket, and hash folds a key to a non-negative
 * value for bucket selection.
 */
package app.gl;

/**
 * A hash table keyed by <code>int</code>.
 */
public class ObjectTable
{
    private transient IntTableEntry[] table;
    private transient int count;
    private int threshold;
    private float loadFactor;

    public ObjectTable()
    {
        this(20, 0.75f);
    }

    public synchronized void clear()
    {
        IntTableEntry tab[] = table;
        for (int index = tab.length; --index >= 0;)
        {
            tab[index] = null;
        }
        count = 0;
    }

    public Object get(int key)
    {
        IntTableEntry tab[] = table;
        int hash = hash(key);
        int index = hash % tab.length;
        IntTableEntry e = tab[index];
        return null;
    }

    protected int hash(int key)
    {
        // Masking off the sign bit keeps the modulo index non-negative; e.g. -1 becomes
        // 0x7FFFFFFF.
        return key & 0x7FFFFFFF;
    }

    public ObjectTable(int initialCapacity, float loadFactor)
    {
        if (initialCapacity < 0)
        {
            throw new IllegalArgumentException("Illegal Capacity: "
                                               + initialCapacity);
        }
        if (loadFactor <= 0)
        {
            throw new IllegalArgumentException("Illegal Load: " + loadFactor);
        }
        if (initialCapacity == 0)
        {
            // A zero capacity becomes one so the modulo by table length never divides by zero.
            initialCapacity = 1;
        }
        this.loadFactor = loadFactor;
        table = new IntTableEntry[initialCapacity];
        // Truncated product, e.g. the default 20 * 0.75 gives 15.
        threshold = (int)(initialCapacity * loadFactor);
    }

    private static class IntTableEntry
    {
    }
}

/*
 * Maps primitive long keys to object values with separate chaining: each slot of the bucket array
 * holds a singly linked list of LongMapEntry nodes, chosen by hash(key) modulo the array length.
 * put replaces the value of an existing key. Otherwise it prepends a new node, first calling
 * rehash to grow the array once count reaches threshold. EntryIterator walks the buckets in index
 * order and removes through the map's own remove by key.
 */
package app.gl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A map of Long keys to Object values.
 */
public class LongMap
{
	/**
	 * Bucket array whose length is always at least one, so the modulo in every lookup is defined.
	 */
	private transient LongMapEntry table[];
	private transient int count;
	/**
	 * Entry count at which put grows the table: capacity times load factor, truncated, e.g. 20 *
	 * 0.75 = 15.
	 */
	private int threshold;
	private float loadFactor;

	public LongMap()
	{
		this(20, 0.75f);
	}

	public synchronized void clear()
	{
		LongMapEntry tab[] = table;
		for (int index = tab.length; --index >= 0;)
			tab[index] = null;
		count = 0;
	}

	public boolean containsKey(long key)
	{
		LongMapEntry tab[] = table;
		int index = hash(key) % tab.length;
		for (LongMapEntry e = tab[index]; e != null; e = e.next)
		{
			if (e.key == key)
				return true;
		}
		return false;
	}

	public Iterator iterator()
	{
		return new EntryIterator();
	}

	public Object get(long key)
	{
		LongMapEntry tab[] = table;
		int index = hash(key) % tab.length;
		for (LongMapEntry e = tab[index]; e != null; e = e.next)
		{
			if (e.key == key)
				return e.value;
		}
		return null;
	}

	protected int hash(long key)
	{
		// Clearing the sign bit of each 32-bit half keeps the XOR non-negative, so callers' modulo
		// never gives a negative index; e.g. key 0x100000003 gives 3 ^ 1 = 2.
		return (int) (key & 0x000000007FFFFFFFL)
				^ (int) ((key >> 32) & 0x000000007FFFFFFFL);
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public Object put(long key, Object value)
	{
		LongMapEntry tab[] = table;
		int index = hash(key) % tab.length;

		for (LongMapEntry e = tab[index]; e != null; e = e.next)
		{
			if (e.key == key)
			{
				Object old = e.value;
				e.value = value;
				return old;
			}
		}

		// The check runs before the new entry is added, so the table grows when count has already
		// reached threshold.
		if (count >= threshold)
		{
			rehash();

			// The bucket count changed, so the index must be recomputed against the new table.
			tab = table;
			index = hash(key) % tab.length;
		}

		LongMapEntry e = tab[index];
		tab[index] = new LongMapEntry(key, value, e);
		count++;
		return null;
	}

	protected void rehash()
	{
		LongMapEntry oldTable[] = table;
		int oldCapacity = oldTable.length;
		// Doubling plus one keeps the capacity odd; e.g. 20 becomes 41, giving threshold 30 at
		// load 0.75.
		int newCapacity = oldCapacity * 2 + 1;
		LongMapEntry newTable[] = new LongMapEntry[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		table = newTable;

		for (int i = oldCapacity; i-- > 0;)
		{
			for (LongMapEntry old = oldTable[i]; old != null;)
			{
				LongMapEntry e = old;
				old = old.next;

				// Entries are prepended, so their order within a bucket is not kept across a
				// rehash.
				int index = hash(e.key) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public Object remove(long key)
	{
		LongMapEntry tab[] = table;
		int index = hash(key) % tab.length;
		LongMapEntry e = tab[index];
		for (LongMapEntry prev = null; e != null; prev = e, e = e.next)
		{
			if (e.key == key)
			{
				if (prev != null)
				{
					prev.next = e.next;
				}
				else
				{
					tab[index] = e.next;
				}
				count--;
				Object oldValue = e.value;
				// Clears the value on the unlinked entry, so a caller still holding it sees null.
				e.value = null;
				return oldValue;
			}
		}
		return null;
	}

	public LongMap(int initialCapacity)
	{
		this(initialCapacity, 0.75f);
	}

	public LongMap(int initialCapacity, float loadFactor)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "
					+ initialCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Illegal Load: " + loadFactor);
		if (initialCapacity == 0)
			initialCapacity = 1;
		this.loadFactor = loadFactor;
		table = new LongMapEntry[initialCapacity];
		// With capacity 1 and load 0.75 the threshold is 0, so the first put rehashes to capacity
		// 3 with threshold 2.
		threshold = (int) (initialCapacity * loadFactor);
	}

	private class EntryIterator implements Iterator
	{
		int index;
		LongMapEntry next;
		LongMapEntry lastReturned;

		EntryIterator()
		{
			// Find the first entry, if any.
			if (count > 0)
			{
				LongMapEntry[] tbl = table;
				// Leaves index one past the first non-empty bucket, so next() resumes scanning
				// there.
				do
				{
					if (index >= tbl.length)
						return;
				} while ((next = tbl[index++]) == null);
			}
		}

		@Override
		public LongMapEntry next()
		{
			LongMapEntry e = next;
			if (e == null)
				throw new NoSuchElementException();

			// Follows the current chain first and scans later buckets only when it ends.
			next = e.next;
			if (next == null)
			{
				LongMapEntry[] tbl = table;
				do
				{
					if (index >= tbl.length)
						break;
				} while ((next = tbl[index++]) == null);
			}

			lastReturned = e;
			return e;
		}

		@Override
		public final boolean hasNext()
		{
			return next != null;
		}

		@Override
		public void remove()
		{
			if (lastReturned == null)
				throw new IllegalStateException();
			long key = lastReturned.key;
			lastReturned = null;
			// Keys are unique, so removing by key removes exactly the entry last returned.
			LongMap.this.remove(key);
		}
	}

	public static class LongMapEntry
	{
		public final long key;
		public Object value;
		LongMapEntry next;

		LongMapEntry(long key, Object value, LongMapEntry next)
		{
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}
}

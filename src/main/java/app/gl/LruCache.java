package app.gl;

/**
 * A map of long keys to values that keeps its entries in LRU order.
 * After each insertion, the eldest entries are removed for as long as
 * {@link #removeEldestEntry} returns true.
 */
public abstract class LruCache
{
    protected Node tail;
    protected Node head;
    protected int size;

    protected LongMap map = new LongMap(100);

    public class Node
    {
        public Node prev;
        public Node next;

        public long key;
        public Object value;

        public Node(long key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    protected void append(Node node)
    {
        // The first node becomes both head and tail. Its prev and next must already be null or
        // stale links will remain.
        if (size == 0)
        {
            tail = head = node;
        }
        else
        {
            node.prev = tail;
            tail.next = node;
            tail = node;
        }
        size++;
    }

    public void clear()
    {
        map.clear();
        size = 0;
        tail = head = null;
    }

    public boolean containsKey(long key)
    {
        return map.containsKey(key);
    }

    public Object get(long key)
    {
        Node e = (Node)map.get(key);
        if (e != null)
        {
            // Moving the node to the tail marks it most recently used; peek skips this step.
            unlink(e);
            append(e);
            return e.value;
        }
        return null;
    }

    public Object peek(long key)
    {
        Node e = (Node)map.get(key);
        if (e != null)
        {
            return e.value;
        }
        return null;
    }

    public void put(long key, Object value)
    {
        // A repeated key drops its old node first, so size and eviction count the key once.
        remove(key);
        Node e = new Node(key, value);

        append(e);
        map.put(key, e);

        // Evict the eldest entries while the policy asks for it
        while (removeEldestEntry(head.key, head.value))
        {
            map.remove(head.key);
            unlink(head);
            // When the list empties, head is null and the next loop check would throw.
            if (head == null)
            {
                break;
            }
        }
    }

    public void remove(long key)
    {
        Node e = (Node)map.get(key);
        if (e != null)
        {
            map.remove(key);
            unlink(e);
        }
    }

    public void trimToSize()
    {
        if (this.head == null)
        {
            return;
        }

        while (removeEldestEntry(head.key, head.value))
        {
            map.remove(head.key);
            unlink(head);
            // If the cache was emptied out by this operation,
            // we can exit the loop
            if (head == null)
            {
                break;
            }
        }
    }

    protected abstract boolean removeEldestEntry(long key, Object val);

    protected void unlink(Node e)
    {
        // This assumes e is currently linked. e's own prev and next are not cleared, and append
        // overwrites only prev.
        size--;
        if (size == 0)
        {
            tail = head = null;
        }
        else if (e == tail)
        {
            tail = e.prev;
            tail.next = null;
        }
        else if (e == head)
        {
            head = e.next;
            head.prev = null;
        }
        else
        {
            Node prev = e.prev;
            prev.next = e.next;
            e.next.prev = prev;
        }
    }
}

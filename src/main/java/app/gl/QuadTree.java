/*
 * Spatial index of values keyed by axis-aligned bounds. A node splits into up to four quadrants
 * around the center of its bounds once it holds a second entry; entries straddling a center line
 * stay in the node, and nesting stops at depth 20. Node bounds grow to enclose everything beneath
 * them, so queries and removals can skip subtrees. size counts stored entries and is how remove
 * reports success.
 */
package app.gl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import geometry.Bounds;

public class QuadTree {
	private Node root = null;
	private int size = 0;

	public QuadTree() {
	}

	/**
	 * Returns an input unchanged when it contains the other, otherwise a new box spanning both.
	 */
	private Bounds unionBounds(Bounds a, Bounds b) {
		if(a.contains(b)) {
			return a;
		}
		if(b.contains(a)) {
			return b;
		}
		return new Bounds(
			Math.min(a.minX, b.minX),
			Math.max(a.maxX, b.maxX),
			Math.min(a.minY, b.minY),
			Math.max(a.maxY, b.maxY)
		);
	}

	private void collectAll(Node node, List results) {
		if(node == null) {
			return;
		}
		ListIterator iter = node.items.listIterator();
		while(iter.hasNext()) {
			Entry entry = (Entry)iter.next();
			results.add(entry.value);
		}
		if(node.children != null) {
			for(int i = 0; i < node.children.length; i++) {
				collectAll(node.children[i], results);
			}
		}
	}

	// Returns the quadrant that fully holds the bounds, or -1 if it spans the center.
	private int childIndex(Node node, Bounds bounds) {
		// Bit 0 picks high x (minX >= centerX) over low x (maxX <= centerX), and bit 1 does the
		// same for y, so touching a line still fits; with center (0, 0) and bounds x 1..2, y
		// -3..-1, index 1 passes first. While the center is NaN, every comparison is false and
		// index 0 is returned.
		for(int i = 0; i < 4; i++) {
			boolean bool;
			if((i & 1) != 0) {
				bool = !(bounds.minX < node.centerX);
			} else {
				bool = !(bounds.maxX > node.centerX);
			}
			if(!bool) {
				continue;
			}
			if((i & 2) != 0) {
				bool = !(bounds.minY < node.centerY);
			} else {
				bool = !(bounds.maxY > node.centerY);
			}
			if(!bool) {
				continue;
			}
			return i;
		}
		return -1;
	}

	private Node insert(Node node, Bounds bounds, Object value, int depth) {
		node.bounds = unionBounds(node.bounds, bounds);
		int childIndex;
		// An empty leaf stores the entry as is; for a leaf with entries but no center yet,
		// childIndex returns 0, which leads into the split below.
		if(node.items.isEmpty() && node.children == null) {
			childIndex = -1;
		} else {
			childIndex = childIndex(node, bounds);
		}
		if(childIndex < 0 || depth >= 20) {
			node.items.add(new Entry(bounds, value));
			size += 1;
			return node;
		}
		// Sets the center from the grown bounds, then moves each existing entry that fits a
		// quadrant into that child; infinite or NaN centers, such as those from bounds spanning
		// both infinities, fall back to 0.
		if(node.children == null) {
			node.centerX = 0.5 * (node.bounds.getX1() + node.bounds.getX2());
			node.centerY = 0.5 * (node.bounds.getY1() + node.bounds.getY2());
			if(Double.isInfinite(node.centerX) || Double.isNaN(node.centerX)) {
				node.centerX = 0;
			}
			if(Double.isInfinite(node.centerY) || Double.isNaN(node.centerY)) {
				node.centerY = 0;
			}
			node.children = new Node[4];
			ListIterator iter = node.items.listIterator();
			while(iter.hasNext()) {
				Entry entry = (Entry)iter.next();
				int i = childIndex(node, entry.bounds);
				if(i < 0) {
					continue;
				}
				if(node.children[i] == null) {
					node.children[i] = new Node(entry.bounds);
				}
				Node child = node.children[i];
				child.bounds = unionBounds(child.bounds, entry.bounds);
				node.children[i].items.add(entry);
				iter.remove();
			}
			// The quadrant of the new entry is only known now that the center is.
			return insert(node, bounds, value, depth);
		}
		// The new child starts with the entry's own bounds, so the recursive call finds an empty
		// leaf and stores the entry there.
		if(node.children[childIndex] == null) {
			node.children[childIndex] = new Node(bounds);
		}
		return insert(
			node.children[childIndex],
			bounds, value, (depth + 1)
		);
	}

	private void collectIntersecting(Node node,
			Bounds bounds, List results) {
		if(node == null) {
			return;
		}
		// Node bounds cover every entry below, so a miss here rules out the whole subtree.
		if(!node.bounds.intersects(bounds)) {
			return;
		}
		ListIterator iter = node.items.listIterator();
		while(iter.hasNext()) {
			Entry entry = (Entry)iter.next();
			if(entry.bounds.intersects(bounds)) {
				results.add(entry.value);
			}
		}
		if(node.children != null) {
			for(int i = 0; i < node.children.length; i++) {
				collectIntersecting(node.children[i], bounds, results);
			}
		}
	}

	/**
	 * Removes every entry whose value is the same object, in nodes meeting bounds or in all nodes
	 * when bounds is null. Empty leaves return null so the parent drops them, and a child array of
	 * four nulls is discarded; node bounds are not shrunk.
	 */
	private Node removeFrom(Node node, Bounds bounds, Object value) {
		if(node == null) {
			return node;
		}
		if(bounds != null && !node.bounds.intersects(bounds)) {
			return node;
		}
		ListIterator iter = node.items.listIterator();
		while(iter.hasNext()) {
			Entry entry = (Entry)iter.next();
			if(entry.value == value) {
				iter.remove();
				size -= 1;
			}
		}
		if(node.children != null) {
			boolean allNull = true;
			for(int i = 0; i < node.children.length; i++) {
				node.children[i] = removeFrom(
					node.children[i],
					bounds, value
				);
				allNull &= (node.children[i] == null);
			}
			if(allNull) {
				node.children = null;
			}
		}
		if(node.items.isEmpty() && node.children == null) {
			return null;
		}
		return node;
	}

	public void clear() {
		root = null;
		size = 0;
	}

	public List getAll() {
		List results = new ArrayList();
		collectAll(root, results);
		return results;
	}

	/**
	 * Bounds with any NaN coordinate are refused, and nothing is stored.
	 */
	public boolean add(Bounds bounds, Object value) {
		if(Double.isNaN(bounds.getX1())
		|| Double.isNaN(bounds.getX2())
		|| Double.isNaN(bounds.getY1())
		|| Double.isNaN(bounds.getY2())) {
			return false;
		}
		if(root == null) {
			root = new Node(bounds);
		}
		insert(root, bounds, value, 0);
		return true;
	}

	public List query(Bounds region) {
		List result = new ArrayList();
		collectIntersecting(root, region, result);
		return result;
	}

	public boolean remove(Bounds bounds, Object value) {
		int sizeBefore = size;
		root = removeFrom(root, bounds, value);
		return sizeBefore != size;
	}

	private static final class Entry {
		final Bounds bounds;
		final Object value;

		Entry(Bounds bounds, Object value) {
			this.bounds = bounds;
			this.value = value;
		}
	}

	private static final class Node {
		Bounds bounds;
		List items;
		Node[] children;
		double centerX, centerY;

		Node(Bounds bounds) {
			this.bounds = bounds;
			this.items = new LinkedList();
			this.children = null;
			this.centerX = Double.NaN;
			this.centerY = Double.NaN;
		}
	}
}

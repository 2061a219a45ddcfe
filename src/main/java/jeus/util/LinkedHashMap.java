package jeus.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Hash map that also links every entry into a circular doubly linked list anchored at the sentinel
 * header. header.after is the eldest entry and header.before the youngest. New keys go in as
 * youngest, and with accessOrder set, a read or update also moves the entry to youngest.
 */
public class LinkedHashMap extends HashMap {
	private transient Entry header;

	private final boolean accessOrder;

	public LinkedHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
		accessOrder = false;
	}

	public LinkedHashMap(int initialCapacity) {
		super(initialCapacity);
		accessOrder = false;
	}

	public LinkedHashMap() {
		accessOrder = false;
	}

	public LinkedHashMap(Map m) {
		super(m);
		accessOrder = false;
	}

	public LinkedHashMap(int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor);
		this.accessOrder = accessOrder;
	}

	/**
	 * An empty list is the header linked to itself, so every list walk stops when it comes back to
	 * header.
	 */
	void init() {
		header = new Entry(-1, null, null, null);
		header.before = header.after = header;
	}

	/**
	 * Rehashes by walking the linked list rather than the old buckets. Each entry is pushed onto
	 * the head of its new bucket chain, and the before/after order is left untouched.
	 */
	void transfer(HashMap.Entry[] newTable) {
		int newCapacity = newTable.length;
		for (Entry e = header.after; e != header; e = e.after) {
			int index = indexFor(e.hash, newCapacity);
			e.next = newTable[index];
			newTable[index] = e;
		}
	}

	/**
	 * Scans the linked list, so the cost follows size, not table capacity.
	 */
	public boolean containsValue(Object value) {
		if (value == null) {
			for (Entry e = header.after; e != header; e = e.after)
				if (e.value == null)
					return true;
		} else {
			for (Entry e = header.after; e != header; e = e.after)
				if (value.equals(e.value))
					return true;
		}
		return false;
	}

	/**
	 * Returns entries starting just after start, wrapping past the header and ending with start
	 * itself. With entries 1,2,3,4 and start 2 it yields 3,4,1,2. A null or unknown start falls
	 * back to a plain eldest-first iterator.
	 */
	public Iterator getCirculatedEntryIterator(Object start) {
		Entry entry = (Entry) start;
		if (entry == null || !containsKey(entry.getKey()))
			return new EntryIterator();
		return new CirculatedEntryIterator(entry);
	}

	public Iterator getCirculatedKeyIterator(Object key) {
		// A null key always takes the fallback, even if the map holds a null key.
		if (key == null || !containsKey(key))
			return new KeyIterator();
		Entry entry = (Entry) getEntry(key);
		return new CirculatedKeyIterator(entry);
	}

	public Iterator getCirculatedValueIterator(Object key) {
		if (key == null || !containsKey(key))
			return new ValueIterator();
		Entry entry = (Entry) getEntry(key);

		return new CirculatedValueIterator(entry);
	}

	public Object peekEldest() {
		Entry first = header.after;
		return first == header ? null : first.getKey();
	}

	private class CirculatedKeyIterator extends
			LinkedHashMap.CirculatedIterator {

		public CirculatedKeyIterator(Entry start) {
			super(start);
		}

		public Object next() {
			return nextEntry().getKey();
		}
	}

	private class CirculatedValueIterator extends
			LinkedHashMap.CirculatedIterator {
		public CirculatedValueIterator(Entry start) {
			super(start);
		}

		public Object next() {
			return nextEntry().getValue();
		}
	}

	private class CirculatedEntryIterator extends
			LinkedHashMap.CirculatedIterator {
		public CirculatedEntryIterator(Entry start) {
			super(start);
		}

		public Object next() {
			return nextEntry();
		}
	}

	/**
	 * Visits every entry once, beginning after start. hasNext turns false as soon as start itself
	 * has been returned.
	 */
	private abstract class CirculatedIterator extends
			LinkedHashMap.LinkedHashIterator {

		private LinkedHashMap.Entry start;

		// Kept apart from lastReturned, which remove() clears.
		private boolean startReturned;

		CirculatedIterator(Entry start) {
			super();
			this.start = start;
			nextEntry = start.after;
		}

		public boolean hasNext() {
			return !startReturned;
		}

		public Entry nextEntry() {
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			if (startReturned)
				throw new NoSuchElementException();

			Entry e = lastReturned = nextEntry;
			nextEntry = e.after;
			if (e == start)
				startReturned = true;
			// Skips the sentinel by taking one more step. Because start is a real entry, at most
			// one header is met per lap. With a single entry, start.after is header, so the walk
			// goes on to header.after, returns start and stops.
			if (e == header) // if the circulated entry is header
				return nextEntry(); // return nextEntry again
			else
				return e;
		}
	}

	public static void main(String[] args) {
		LinkedHashMap map = new LinkedHashMap();
		map.put(new Integer(1), "jdoe");
		map.put(new Integer(2), "todo");
		map.put(new Integer(3), "remove");
		map.put(new Integer(4), "this");

		LinkedHashMap map2 = new LinkedHashMap();
		map2.put(new Integer(5), "jdoe2");
		map2.put(new Integer(6), "todo2");
		map2.put(new Integer(7), "remove2");
		map2.put(new Integer(8), "this2");

		List list = new LinkedList(map.entrySet());
		List keys = new LinkedList(map.keySet());
		Iterator it = map.getCirculatedEntryIterator(null);
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			System.out.println(entry);
		}

		System.out.println("");
		for (int i = 0; i < list.size(); i++) {
			it = map.getCirculatedEntryIterator(list.get(i));
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				System.out.println(entry);
			}
			System.out.println("");
		}

		for (int i = 0; i < list.size(); i++) {
			it = map.getCirculatedKeyIterator(keys.get(i));
			while (it.hasNext()) {
				System.out.println(it.next());
			}
			System.out.println("");
		}

		for (int i = 0; i < list.size() + 4; i++) {
			System.out.println(i + ":" + map.getEntry(i));
		}

		map.recover(map2);
		System.out.println(map);
	}

	/**
	 * An existing key keeps its place in the list, and only its value is replaced.
	 */
	public Object recover(Object key, Object value) {
		return putAsEldest(key, value);
	}

	/**
	 * Copies all of the mappings from the specified map to this map. These
	 * mappings will replace any mappings that this map had for any of the keys
	 * currently in the specified map.
	 * 
	 * @param t
	 *            mappings to be stored in this map.
	 * 
	 * @throws NullPointerException
	 *             if the specified map is null.
	 */
	public void recover(LinkedHashMap t) {
		int n = t.size();
		if (n == 0)
			return;

		/*
		 * Expand the map if the map if the number of mappings to be added is
		 * greater than or equal to threshold. This is conservative; the obvious
		 * condition is (m.size() + size) >= threshold, but this condition could
		 * result in a map with twice the appropriate capacity, if the keys to
		 * be added overlap with the keys already in this map. By using the
		 * conservative calculation, we subject ourself to at most one extra
		 * resize.
		 */
		if (n >= threshold) {
			// With n 12 and loadFactor 0.75 this gives 17, so a 16-slot table doubles to 32. The
			// value is capped at 2^30.
			n = (int) (n / loadFactor + 1.0F);
			if (n > 1073741824)
				n = 1073741824;
			int capacity = table.length;
			while (capacity < n)
				capacity <<= 1;
			resize(capacity);
		}

		// Walks t from youngest to eldest and inserts each one as eldest, so t's entries end up
		// ahead of the existing ones in t's own order. If this map holds A,B and t holds X,Y, the
		// result is X,Y,A,B.
		for (Entry e = t.header.before; e != t.header; e = e.before)
			putAsEldest(e.getKey(), e.getValue());
	}

	/**
	 * Unlike addEntry, this path never consults removeEldestEntry.
	 */
	private Object putAsEldest(Object key, Object value) {
		Object k = maskNull(key);
		int hash = hash(k);
		int i = indexFor(hash, table.length);

		for (HashMap.Entry e = table[i]; e != null; e = e.next) {
			if (e.hash == hash && eq(k, e.key)) {
				Object oldValue = e.value;
				e.value = value;
				e.recordAccess(this);
				return oldValue;
			}
		}

		// Only a new entry bumps modCount here, so live iterators fail fast on it. A plain value
		// replacement does not bump it unless recordAccess moves the entry.
		modCount++;
		Entry e = new Entry(hash, k, value, table[i]);
		table[i] = e;
		e.addAfter(header); // insert as the eldest entry
		size++;

		if (size >= threshold)
			resize(2 * table.length);
		return null;
	}

	// ----------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------
	// methods to remove the eldest element when HashMap size exceeds
	// capability.
	// ----------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------

	protected boolean removeEldestEntry(Map.Entry eldest) {
		// if true returned from overridden one,
		// remove 'eldest entry'. This can configure lru cache.
		return false;
	}

	/**
	 * Returns the stored key instance equal to the argument, or null when there is none.
	 */
	public Object getKey(Object key) {
		Object k = maskNull(key);
		int hash = hash(k);
		int i = indexFor(hash, table.length);
		for (HashMap.Entry e = table[i]; e != null; e = e.next) {
			if (e.hash == hash && eq(k, e.key))
				return unmaskNull(e.key);
		}
		return null;
	}

	public HashMap.Entry getEntry(Object key) {
		return super.getEntry(key);
	}

	/**
	 * nth counts from 0 at the eldest. The walk starts from the nearer end: with size 10 and nth
	 * 7, it takes 2 steps back from the youngest.
	 */
	public Entry getEntry(int nth) {
		// Past the end gives the eldest, or null on an empty map.
		if (nth > size - 1)
			nth = 0;

		boolean forward = true;
		if (nth >= size / 2) {
			nth = size - nth - 1;
			forward = false;
		}

		Entry entry = forward ? header.after : header.before;
		for (int i = 0; i < nth; i++) {
			entry = forward ? entry.after : entry.before;
		}

		return (entry == header) ? null : entry;
	}

	public Object getKey(int nth) {
		LinkedHashMap.Entry entry = getEntry(nth);
		return entry == null ? null : entry.getKey();
	}

	public Object getValue(int index) {
		LinkedHashMap.Entry entry = getEntry(index);
		return entry == null ? null : entry.getValue();
	}

	/**
	 * In an access-ordered map each hit moves the entry to youngest and bumps modCount, so calling
	 * get while iterating throws ConcurrentModificationException.
	 */
	public Object get(Object key) {
		Entry e = (Entry) getEntry(key);
		if (e == null)
			return null;
		e.recordAccess(this);
		return e.value;
	}

	public Object removeYoungestValue() {
		Entry first = header.before;
		if (first != header) {
			return remove(first.key);
		}
		return null;
	}

	public Object removeEldestValue() {
		Entry first = header.after;
		if (first != header) {
			return remove(first.key);
		}
		return null;
	}

	/**
	 * The sentinel must be relinked to itself, or iteration would still walk the discarded
	 * entries.
	 */
	public void clear() {
		super.clear();
		header.before = header.after = header;
	}

	private static class Entry extends HashMap.Entry {
		// These fields comprise the doubly linked list used for iteration.
		Entry before, after;

		Entry(int hash, Object key, Object value, HashMap.Entry next) {
			super(hash, key, value, next);
		}

		/**
		 * Removes this entry from the linked list.
		 */
		private void remove() {
			before.after = after;
			after.before = before;
		}

		/**
		 * Inserts this entry before the specified existing entry in the list.
		 */
		private void addBefore(Entry existingEntry) {
			// Own links are set first because before.after and after.before are reached through
			// them. existingEntry.before must be read before it is overwritten.
			after = existingEntry;
			before = existingEntry.before;
			before.after = this;
			after.before = this;
		}

		/**
		 * Inserts this entry after the specified existing entry in the list.
		 */
		private void addAfter(Entry existingEntry) {
			after = existingEntry.after;
			before = existingEntry;
			before.after = this;
			after.before = this;
		}

		/**
		 * Invoked when a pre-existing entry is read or modified. If the
		 * enclosing Map is access-ordered, it moves the entry to the end of the
		 * list; otherwise, it does nothing.
		 */
		void recordAccess(HashMap m) {
			// Moving an entry counts as a structural change for iterators.
			LinkedHashMap lm = (LinkedHashMap) m;
			if (lm.accessOrder) {
				lm.modCount++;
				remove();
				addBefore(lm.header);
			}
		}

		/**
		 * Only the list links are handled here.
		 */
		void recordRemoval(HashMap m) {
			remove();
		}
	}

	private abstract class LinkedHashIterator implements Iterator {
		Entry nextEntry = header.after;

		Entry lastReturned = null;

		/**
		 * The modCount value that the iterator believes that the backing List
		 * should have. If this expectation is violated, the iterator has
		 * detected concurrent modification.
		 */
		int expectedModCount = modCount;

		public boolean hasNext() {
			return nextEntry != header;
		}

		public void remove() {
			if (lastReturned == null)
				throw new IllegalStateException();
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();

			// Removes through the map, then resyncs expectedModCount so this iterator's own
			// removal does not trip the check. A second remove without next throws
			// IllegalStateException.
			LinkedHashMap.this.remove(lastReturned.key);
			lastReturned = null;
			expectedModCount = modCount;
		}

		Entry nextEntry() {
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			if (nextEntry == header)
				throw new NoSuchElementException();

			Entry e = lastReturned = nextEntry;
			nextEntry = e.after;
			return e;
		}

	}

	private class KeyIterator extends LinkedHashMap.LinkedHashIterator {
		public Object next() {
			return nextEntry().getKey();
		}
	}

	private class ValueIterator extends LinkedHashMap.LinkedHashIterator {
		public Object next() {
			return nextEntry().getValue();
		}
	}

	private class EntryIterator extends LinkedHashMap.LinkedHashIterator {
		public Object next() {
			return nextEntry();
		}
	}

	// Views

	Iterator newKeyIterator() {
		return new KeyIterator();
	}

	Iterator newValueIterator() {
		return new ValueIterator();
	}

	Iterator newEntryIterator() {
		return new EntryIterator();
	}

	/**
	 * The new entry is linked as youngest before removeEldestEntry sees the eldest. When the
	 * eldest is evicted, the resize check is skipped and size stays the same.
	 */
	void addEntry(int hash, Object key, Object value, int bucketIndex) {
		createEntry(hash, key, value, bucketIndex);
		Entry eldest = header.after;
		if (removeEldestEntry(eldest)) {
			removeEntryForKey(eldest.key);
		} else if (size >= threshold) {
			resize(2 * table.length);
		}
	}

	/**
	 * Places the new entry directly before next. bucketIndex must match hash.
	 */
	void addEntryPrevOf(Entry next, int hash, Object key, Object value,
			int bucketIndex) {
		createEntryPrev(next, hash, key, value, bucketIndex);
		if (size >= threshold)
			resize(2 * table.length);
	}

	/**
	 * Places the new entry directly after prev. bucketIndex must match hash.
	 */
	void addEntryNextOf(Entry prev, int hash, Object key, Object value,
			int bucketIndex) {
		createEntryNext(prev, hash, key, value, bucketIndex);
		if (size >= threshold)
			resize(2 * table.length);
	}

	void createEntry(int hash, Object key, Object value, int bucketIndex) {
		Entry e = new Entry(hash, key, value, table[bucketIndex]);
		table[bucketIndex] = e;
		e.addBefore(header);
		size++;
	}

	void createEntryPrev(Entry next, int hash, Object key, Object value,
			int bucketIndex) {
		Entry e = new Entry(hash, key, value, table[bucketIndex]);
		table[bucketIndex] = e;
		e.addBefore(next);
		size++;
	}

	void createEntryNext(Entry prev, int hash, Object key, Object value,
			int bucketIndex) {
		Entry e = new Entry(hash, key, value, table[bucketIndex]);
		table[bucketIndex] = e;
		e.addAfter(prev);
		size++;
	}
}

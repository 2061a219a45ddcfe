/*
 * Every lookup, insert and removal masks the key, spreads its hash code and walks one bucket
 * chain, comparing the stored hash before calling equals. Structural changes go through addEntry
 * and removeEntryForKey, which raise modCount; the iterators compare it with the count they last
 * saw and fail fast. Growth doubles the table once size reaches threshold. keySet, values and
 * entrySet build a new view on each call that reads the live table, so changes show through in
 * both directions.
 */
package jeus.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A chained hash map whose package-level hooks (init, addEntry, createEntry, transfer, the
 * iterator factories and the Entry callbacks) let LinkedHashMap keep its own entry order. The
 * table length is always a power of two; a null key is stored as NULL_KEY.
 */
public class HashMap extends AbstractMap implements Map {
	/**
	 * A private sentinel lets a null key take part in hashing and equals like any other key;
	 * getKey turns it back into null.
	 */
	static final Object NULL_KEY = new Object();

	transient Entry[] table;
	transient int size;
	int threshold;
	final float loadFactor;
	/**
	 * Raised when a new key is inserted, on each removal and on clear, but not when put replaces a
	 * value; iterators use it to detect changes made outside them.
	 */
	transient volatile int modCount;

	public HashMap(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0 || !(loadFactor > 0))
			throw new IllegalArgumentException("capacity " + initialCapacity + ", load factor " + loadFactor);
		// Rounds the capacity up to a power of two, capped at 2^30: asking for 20 gives 32 and a
		// threshold of 24, and asking for 0 gives 1.
		int capacity = 1;
		while (capacity < initialCapacity && capacity < 1073741824)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		threshold = (int) (capacity * loadFactor);
		table = new Entry[capacity];
		init();
	}

	public HashMap(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	public HashMap() {
		this(16, 0.75f);
	}

	public HashMap(Map m) {
		// Sizes the table so m fits without a resize: 30 entries give 30 / 0.75 + 1 = 41, rounded
		// up to 64 with threshold 48.
		this(Math.max((int) (m.size() / 0.75f) + 1, 16), 0.75f);
		putAll(m);
	}

	/** Called once the table exists, before any entry is added. */
	void init() {
	}

	static Object maskNull(Object key) {
		return key == null ? NULL_KEY : key;
	}

	static Object unmaskNull(Object key) {
		return key == NULL_KEY ? null : key;
	}

	/** Spreads the key's hash code so that the low bits used by indexFor depend on all bits. */
	static int hash(Object x) {
		int h = x.hashCode();
		// For h = 0x12345 the result is 0x12344, which lands in bucket 4 of a 16-slot table.
		return h ^ (h >>> 16);
	}

	static boolean eq(Object x, Object y) {
		return x == y || x.equals(y);
	}

	static int indexFor(int h, int length) {
		// This works as a modulo only because the length is a power of two.
		return h & (length - 1);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public Object get(Object key) {
		Entry e = getEntry(key);
		return e == null ? null : e.value;
	}

	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	Entry getEntry(Object key) {
		Object k = maskNull(key);
		int hash = hash(k);
		for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next) {
			if (e.hash == hash && eq(k, e.key))
				return e;
		}
		return null;
	}

	public Object put(Object key, Object value) {
		Object k = maskNull(key);
		int hash = hash(k);
		int i = indexFor(hash, table.length);
		for (Entry e = table[i]; e != null; e = e.next) {
			if (e.hash == hash && eq(k, e.key)) {
				Object oldValue = e.value;
				e.value = value;
				// Replacing a value is not a structural change, so open iterators keep working.
				e.recordAccess(this);
				return oldValue;
			}
		}
		modCount++;
		addEntry(hash, k, value, i);
		return null;
	}

	void resize(int newCapacity) {
		// At the 2^30 cap the table stops growing, and the threshold is raised so addEntry stops
		// asking.
		if (table.length >= 1073741824) {
			threshold = Integer.MAX_VALUE;
			return;
		}
		Entry[] newTable = new Entry[newCapacity];
		transfer(newTable);
		table = newTable;
		threshold = (int) (newCapacity * loadFactor);
	}

	/** Moves every entry of the current table into newTable. */
	void transfer(Entry[] newTable) {
		for (int j = 0; j < table.length; j++) {
			Entry e = table[j];
			while (e != null) {
				Entry next = e.next;
				int i = indexFor(e.hash, newTable.length);
				// Each entry is pushed onto the head of its new chain, which reverses the order
				// within a bucket; with the doubled length, an entry from bucket j lands in j or
				// in j plus the old length.
				e.next = newTable[i];
				newTable[i] = e;
				e = next;
			}
		}
	}

	public Object remove(Object key) {
		Entry e = removeEntryForKey(key);
		return e == null ? null : e.value;
	}

	Entry removeEntryForKey(Object key) {
		Object k = maskNull(key);
		int hash = hash(k);
		int i = indexFor(hash, table.length);
		Entry prev = null;
		for (Entry e = table[i]; e != null; prev = e, e = e.next) {
			if (e.hash == hash && eq(k, e.key)) {
				modCount++;
				size--;
				if (prev == null)
					table[i] = e.next;
				else
					prev.next = e.next;
				e.recordRemoval(this);
				return e;
			}
		}
		return null;
	}

	public void clear() {
		modCount++;
		for (int i = 0; i < table.length; i++)
			table[i] = null;
		size = 0;
	}

	void addEntry(int hash, Object key, Object value, int bucketIndex) {
		// The entry is added before the size check, so the resize follows the threshold-th entry:
		// with the defaults, the 12th new key grows 16 slots to 32.
		createEntry(hash, key, value, bucketIndex);
		if (size >= threshold)
			resize(2 * table.length);
	}

	void createEntry(int hash, Object key, Object value, int bucketIndex) {
		table[bucketIndex] = new Entry(hash, key, value, table[bucketIndex]);
		size++;
	}

	static class Entry implements Map.Entry {
		final Object key;
		Object value;
		final int hash;
		Entry next;

		Entry(int hash, Object key, Object value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		public Object getKey() {
			return unmaskNull(key);
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object newValue) {
			Object oldValue = value;
			value = newValue;
			return oldValue;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry e = (Map.Entry) o;
			return same(getKey(), e.getKey()) && same(value, e.getValue());
		}

		private static boolean same(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}

		public int hashCode() {
			Object k = getKey();
			return (k == null ? 0 : k.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

		public String toString() {
			return getKey() + "=" + value;
		}

		/** Called when an existing entry's value is read or replaced. */
		void recordAccess(HashMap m) {
		}

		/** Called when the entry leaves the map. */
		void recordRemoval(HashMap m) {
		}
	}

	private abstract class HashIterator implements Iterator {
		Entry next;
		int expectedModCount = modCount;
		int index;
		Entry current;

		HashIterator() {
			advance(null);
		}

		private void advance(Entry from) {
			next = from;
			while (next == null && index < table.length)
				next = table[index++];
		}

		public boolean hasNext() {
			return next != null;
		}

		Entry nextEntry() {
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			if (next == null)
				throw new NoSuchElementException();
			current = next;
			advance(current.next);
			return current;
		}

		public void remove() {
			if (current == null)
				throw new IllegalStateException();
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			// current.key is still masked, and maskNull leaves NULL_KEY as it is, so removal by
			// key also finds the null-key entry.
			HashMap.this.removeEntryForKey(current.key);
			current = null;
			expectedModCount = modCount;
		}
	}

	Iterator newKeyIterator() {
		return new HashIterator() {
			public Object next() {
				return nextEntry().getKey();
			}
		};
	}

	Iterator newValueIterator() {
		return new HashIterator() {
			public Object next() {
				return nextEntry().value;
			}
		};
	}

	Iterator newEntryIterator() {
		return new HashIterator() {
			public Object next() {
				return nextEntry();
			}
		};
	}

	public Set keySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				return newKeyIterator();
			}

			public int size() {
				return size;
			}

			public boolean contains(Object o) {
				return containsKey(o);
			}

			public boolean remove(Object o) {
				return removeEntryForKey(o) != null;
			}

			public void clear() {
				HashMap.this.clear();
			}
		};
	}

	public Collection values() {
		return new AbstractCollection() {
			public Iterator iterator() {
				return newValueIterator();
			}

			public int size() {
				return size;
			}

			public void clear() {
				HashMap.this.clear();
			}
		};
	}

	public Set entrySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				return newEntryIterator();
			}

			public int size() {
				return size;
			}

			public boolean contains(Object o) {
				if (!(o instanceof Map.Entry))
					return false;
				Map.Entry e = (Map.Entry) o;
				// Finds the stored entry by key, then compares key and value, so an entry with the
				// right key but another value is not contained.
				Entry candidate = getEntry(e.getKey());
				return candidate != null && candidate.equals(e);
			}

			public boolean remove(Object o) {
				return contains(o) && removeEntryForKey(((Map.Entry) o).getKey()) != null;
			}

			public void clear() {
				HashMap.this.clear();
			}
		};
	}
}

/*
 * Tests the package's own LinkedHashMap, HashMap and Queue, which are not imported from java.util.
 * It covers circular walks from a chosen entry, merging with recover, positional and
 * eldest/youngest access, access order and eviction, growth from a tiny table, and a queue that
 * wraps and grows.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionsTest {
    /**
     * Keys go in in the given order with value "v" plus the key, so every expected order below is
     * just this argument list.
     */
    private static LinkedHashMap map(int... keys) {
        LinkedHashMap map = new LinkedHashMap();
        for (int k : keys)
            map.put(k, "v" + k);
        return map;
    }

    private static List<Object> drain(Iterator it) {
        List<Object> out = new ArrayList<>();
        while (it.hasNext())
            out.add(it.next());
        return out;
    }

    @Test
    void circulatedIteratorsStartAfterTheGivenEntryAndWrapAround() {
        LinkedHashMap map = map(1, 2, 3, 4);
        // Index 1 of the entry set is the entry for key 2; the walk starts after it, so it runs 3,
        // 4, then wraps to 1, 2.
        Object second = new ArrayList<Object>(map.entrySet()).get(1);
        assertEquals("[3=v3, 4=v4, 1=v1, 2=v2]", drain(map.getCirculatedEntryIterator(second)).toString());
        // Starting from key 3 puts that key last: 4, 1, 2, 3.
        assertEquals(List.of(4, 1, 2, 3), drain(map.getCirculatedKeyIterator(3)));
        // Key 99 is not in the map, so the walk falls back to plain order from the eldest entry.
        assertEquals(List.of("v1", "v2", "v3", "v4"), drain(map.getCirculatedValueIterator(99)));
        assertEquals(List.of(1), drain(map(1).getCirculatedKeyIterator(1)));

        // removing every entry through the iterator, start last, ends the walk
        LinkedHashMap emptied = map(1, 2, 3);
        List<Object> removed = new ArrayList<>();
        // Starting after key 2 reads 3, 1, 2 and removes each one right after reading it; hasNext
        // turns false once the map is empty rather than circling on.
        for (Iterator it = emptied.getCirculatedKeyIterator(2); it.hasNext(); it.remove())
            removed.add(it.next());
        assertEquals(List.of(3, 1, 2), removed);
        assertTrue(emptied.isEmpty());
    }

    @Test
    void recoverPutsTheOtherEntriesFirstAndKeepsExistingPlaces() {
        LinkedHashMap map = map(1, 2);
        // Keys 5 and 6 are new, so they go ahead of the existing entries; key 1 is already there
        // and keeps its place, giving 5, 6, 1, 2.
        map.recover(map(5, 6, 1));
        assertEquals("{5=v5, 6=v6, 1=v1, 2=v2}", map.toString());
        // For a key already present, recover returns the value it held, v6, and the order check
        // below shows the key did not move.
        assertEquals("v6", map.recover(6, "new"));
        assertEquals(List.of(5, 6, 1, 2), new ArrayList<Object>(map.keySet()));
    }

    @Test
    void nthEntryEldestAndYoungest() {
        LinkedHashMap map = map(10, 20, 30, 40, 50);
        assertEquals(10, map.getKey(0));
        assertEquals(40, map.getKey(3));
        assertEquals("v50", map.getValue(4));
        // Five entries and index 9: getKey does not throw but falls back to the eldest key.
        assertEquals(10, map.getKey(9), "past the end gives the eldest");
        assertEquals(10, map.peekEldest());
        // Youngest is 50 and eldest is 10, so after both removals 20, 30, 40 are left.
        assertEquals("v50", map.removeYoungestValue());
        assertEquals("v10", map.removeEldestValue());
        assertEquals(List.of(20, 30, 40), new ArrayList<Object>(map.keySet()));
        map.clear();
        assertNull(map.peekEldest());
        assertTrue(map.isEmpty());
    }

    @Test
    void accessOrderMovesReadEntriesToYoungest() {
        // The true third argument turns on access order: after a, b, c, reading a gives b, c, a
        // and re-putting b gives c, a, b.
        LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        map.get("a");
        map.put("b", 20);
        assertEquals(List.of("c", "a", "b"), new ArrayList<Object>(map.keySet()));
        Iterator it = map.keySet().iterator();
        it.next();
        // In access order a read relinks the entry, which counts as a change, so the iterator
        // opened before it fails fast.
        map.get("c");
        assertThrows(java.util.ConcurrentModificationException.class, it::next);
    }

    @Test
    void removeEldestEntryMakesAnLruCache() {
        // Eviction runs after each put: reading a makes the order b, a; putting c makes three
        // entries, so the eldest, b, is dropped.
        LinkedHashMap lru = new LinkedHashMap(4, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 2;
            }
        };
        lru.put("a", 1);
        lru.put("b", 2);
        lru.get("a");
        lru.put("c", 3);
        assertEquals(List.of("a", "c"), new ArrayList<Object>(lru.keySet()));
    }

    @Test
    void hashMapGrowthKeepsEveryEntry() {
        // A capacity of 2 makes the 1000 puts resize the table many times; the null key is stored
        // as well.
        HashMap map = new HashMap(2);
        for (int i = 0; i < 1000; i++)
            map.put("k" + i, i);
        map.put(null, "null key");
        assertEquals(1001, map.size());
        for (int i = 0; i < 1000; i++)
            assertEquals(i, map.get("k" + i));
        assertEquals("null key", map.get(null));
        assertEquals(500, map.remove("k500"));
        assertFalse(map.containsKey("k500"));
        int seen = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); it.next())
            seen++;
        assertEquals(1000, seen);
        // A java.util.HashMap copy must equal this map, so entries read through the Map interface
        // match.
        assertEquals(new java.util.HashMap<Object, Object>(map), map);
    }

    @Test
    void queueWrapsAroundAndGrows() {
        // Capacity 4 holds b through e after a is taken off; f is a fifth element, so the queue
        // has to grow.
        Queue q = new Queue(4);
        q.add("a");
        q.add("b");
        assertEquals("a", q.getFront());
        q.add("c");
        q.add("d");
        q.add("e");
        q.add("f");
        assertEquals("b", q.peekFront());
        assertEquals("f", q.peekRear());
        assertTrue(q.contains("e"));
        List<Object> out = new ArrayList<>();
        while (!q.isEmpty())
            out.add(q.getFront());
        assertEquals(List.of("b", "c", "d", "e", "f"), out);
        // An empty queue gives null from getFront rather than throwing.
        assertNull(q.getFront());
    }
}

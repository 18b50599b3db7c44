/*
 * Checks EntryLimitedCachedMapping through a loader that records every key it is asked for.
 * Repeats in computed show recomputation: entries are dropped least recently used first, size 0
 * keeps nothing, null results and cleared entries are loaded again.
 */
package net.lanvomex.util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The server's caches: least recently used entries go first, nothing is kept at size 0 and
 * failed (null) results are computed again.
 */
public class EntryLimitedCachedMappingTest {

    /**
     * Each loader call appends its key, so a key appears once per computation.
     */
    private final List<String> computed = new ArrayList<>();

    private EntryLimitedCachedMapping<String, String> cache(int size) {
        return new EntryLimitedCachedMapping<>((String key) -> {
            computed.add(key);
            // Keys starting with "missing" give null; others give their upper case.
            return key.startsWith("missing") ? null : key.toUpperCase();
        }, size);
    }

    @Test
    public void leastRecentlyUsedGoesFirst() {
        EntryLimitedCachedMapping<String, String> cache = cache(2);
        cache.get("a");
        cache.get("b");
        cache.get("a");
        // Trace at size 2: a and b load, a is hit, c loads and evicts b, the least recently used,
        // and a is hit twice more.
        cache.get("c");
        cache.get("a");
        assertEquals("A", cache.get("a"));
        assertEquals(List.of("a", "b", "c"), computed);
        // b loads again and evicts c, since a was used later.
        cache.get("b");
        assertEquals(List.of("a", "b", "c", "b"), computed);
        cache.setMaxCacheSize(1);
        // After shrinking to 1, b, the most recently used, is a hit and a must load again.
        cache.get("b");
        cache.get("a");
        assertEquals(List.of("a", "b", "c", "b", "a"), computed);
    }

    @Test
    public void sizeZeroAndFailuresAreNotKept() {
        EntryLimitedCachedMapping<String, String> none = cache(0);
        none.get("a");
        none.get("a");
        EntryLimitedCachedMapping<String, String> some = cache(4);
        assertNull(some.get("missing"));
        assertNull(some.get("missing"));
        some.get("b");
        some.clear();
        some.get("b");
        // Size 0 loads a twice, null for "missing" loads twice, and b loads again after clear.
        assertEquals(List.of("a", "a", "missing", "missing", "b", "b"), computed);
    }
}

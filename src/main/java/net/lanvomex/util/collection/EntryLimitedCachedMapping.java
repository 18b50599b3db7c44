package net.lanvomex.util.collection;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * Computes values with a function and keeps at most maxCacheSize of them, dropping the least
 * recently used first. A size of 0 or less keeps nothing, so every call computes again. Null
 * results are not kept, so a file that failed to load is tried again next time.
 */
public class EntryLimitedCachedMapping<K, V> implements CachedMapping<K, V> {
    private final Function<K, V> mapping;
    private int maxCacheSize;
    // access order: every get moves the entry to the end, so the eldest is the least recently used
    private final LinkedHashMap<K, V> cache = new LinkedHashMap<>(16, 0.75f, true);

    public EntryLimitedCachedMapping(Function<K, V> mapping, int maxCacheSize) {
        this.mapping = mapping;
        this.maxCacheSize = maxCacheSize;
    }

    @Override
    public synchronized V get(K key) {
        V value = cache.get(key);
        if (value == null) {
            value = mapping.apply(key);
            if (value != null && maxCacheSize > 0) {
                cache.put(key, value);
                trim();
            }
        }
        return value;
    }

    @Override
    public synchronized void clear() {
        cache.clear();
    }

    @Override
    public synchronized void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        trim();
    }

    private void trim() {
        Iterator<K> eldest = cache.keySet().iterator();
        while (cache.size() > Math.max(maxCacheSize, 0)) {
            eldest.next();
            eldest.remove();
        }
    }
}

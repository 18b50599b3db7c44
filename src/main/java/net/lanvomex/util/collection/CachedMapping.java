package net.lanvomex.util.collection;

/**
 * A mapping from keys to values that keeps some computed values for later calls.
 */
public interface CachedMapping<K, V> {

    /**
     * Returns the cached value for the key or computes it.
     */
    V get(K key);

    void clear();

    void setMaxCacheSize(int maxCacheSize);
}

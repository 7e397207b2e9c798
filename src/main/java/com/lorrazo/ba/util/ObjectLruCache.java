package com.lorrazo.ba.util;

import android.util.LruCache;

/**
 * LruCache whose sizeOf takes plain Objects, so subclasses can override it without the
 * generic types.
 */
public class ObjectLruCache<K, V> {
    private LruCache<K, V> cache;

    public ObjectLruCache(int maxSize) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                // Delegates to the overridable method below, so maxSize is measured in that
                // method's units.
                return ObjectLruCache.this.sizeOf(key, value);
            }
        };
    }

    // 项的大小，默认每项为1
    protected int sizeOf(Object key, Object value) {
        // With the default of 1, maxSize is a count of entries.
        return 1;
    }

    /**
     * LruCache throws on a null key, and put throws on a null value as well.
     */
    public V get(K key) {
        return cache.get(key);
    }

    public V put(K key, V value) {
        return cache.put(key, value);
    }

    public V remove(K key) {
        return cache.remove(key);
    }
}

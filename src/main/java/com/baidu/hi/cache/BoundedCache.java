/*
 * Map capped at maxSize that evicts by access order; every method locks the instance, get
 * included, because a read reorders entries, while containsKey does not reorder.
 */
package com.baidu.hi.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map that holds at most maxSize entries, dropping the least recently used one.
 */
public class BoundedCache<K, V> {

    private final Map<K, V> map;

    public BoundedCache(final int maxSize) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert: with maxSize 2, putting a and b, getting a, then
                // putting c evicts b.
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized void remove(K key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}

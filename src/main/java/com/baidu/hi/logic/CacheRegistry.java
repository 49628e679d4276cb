/*
 * Keeps a process-wide, synchronized list of CacheCleaner objects and clears them all on request;
 * null cleaners are ignored.
 */
package com.baidu.hi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CacheRegistry {

    private static final List<CacheCleaner> caches = Collections.synchronizedList(new ArrayList<CacheCleaner>());

    private static void addCache(CacheCleaner cache) {
        if (cache != null) {
            caches.add(cache);
        }
    }

    private static void removeCache(CacheCleaner cache) {
        if (cache != null) {
            caches.remove(cache);
        }
    }

    public static void registerCache(CacheCleaner cleaner) {
        // Removing before adding keeps one entry per cleaner and moves a re-registered cleaner to
        // the end of the clearing order.
        removeCache(cleaner);
        addCache(cleaner);
    }

    public static void clearCache() {
        if (caches != null) {
            // Iterates a copy, so a cleaner that registers during clearing does not disturb the
            // loop.
            for (CacheCleaner cleaner : new ArrayList<CacheCleaner>(caches)) {
                if (cleaner != null) {
                    cleaner.clearCache();
                }
            }
        }
    }
}

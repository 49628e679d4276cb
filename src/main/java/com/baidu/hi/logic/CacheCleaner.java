/*
 * Declares the single clearCache hook that CacheRegistry invokes on each registered cleaner.
 */
package com.baidu.hi.logic;

public interface CacheCleaner {
    void clearCache();
}

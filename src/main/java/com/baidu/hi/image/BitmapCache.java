/*
 * Keeps bitmaps in one static map keyed by the given md5 string, each wrapped in a weak reference
 * so the garbage collector can still reclaim it; a later put with the same key replaces the
 * earlier entry.
 */
package com.baidu.hi.image;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 图片内存缓存
 */
public class BitmapCache {
    private static final HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();

    /**
     * 把图片放到内存缓存中
     */
    public static void put(Bitmap bmp, String md5){
        WeakReference<Bitmap> wf = new WeakReference<Bitmap>(bmp);
        cache.put(md5, wf);
    }
}

/*
 * Hands photo arrays between callers through a static SparseArray keyed by frame id: putPhotos
 * clears all entries first, so at most one array is held, and takePhotos returns it, or null, and
 * removes it.
 */
package com.baidu.hi.activities.album;

import android.util.SparseArray;

import com.baidu.hi.entity.Photo;

/**
 * 相册模块缓存数据
 */
public class PhotoCache {

    private static final SparseArray<Photo[]> photoMap = new SparseArray<>();

    /**
     * 取出缓存的图片并从缓存中移除
     */
    public static Photo[] takePhotos(int frameId) {
        Photo[] photos = photoMap.get(frameId);
        photoMap.remove(frameId);
        return photos;
    }

    /**
     * 清空缓存后存入图片
     */
    public static void putPhotos(int frameId, Photo[] photos) {
        clear();
        photoMap.put(frameId, photos);
    }

    /**
     * 清理缓存
     */
    private static void clear() {
        photoMap.clear();
    }
}

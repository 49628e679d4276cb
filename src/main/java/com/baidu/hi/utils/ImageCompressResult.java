/*
 * Plain holder with public, mutable fields and no behaviour beyond toString, which prints every
 * field on one line; callers fill in a result code, pixel width and height, an optional Bitmap, an
 * md5 string and size, source and output paths, a full-image flag and a second md5 and size pair.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;

public class ImageCompressResult {

    public int result = 1;
    public int image_width = 0;
    public int image_height = 0;
    public Bitmap bitmap = null;
    public String md5 = null;
    public long size = 0;
    public String originalPath;
    public String path;

    public boolean isFullImage = false;

    public String xlargeMd5 = null;
    public long xlargeSize = 0;

    @Override
    public String toString() {
        return "ImageCompressedResult{" +
                "result=" + result +
                ", image_width=" + image_width +
                ", image_height=" + image_height +
                ", bitmap=" + bitmap +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", originalPath='" + originalPath + '\'' +
                ", path='" + path + '\'' +
                ", isFullImage=" + isFullImage +
                ", xlargeMd5='" + xlargeMd5 + '\'' +
                ", xlargeSize=" + xlargeSize +
                '}';
    }

}

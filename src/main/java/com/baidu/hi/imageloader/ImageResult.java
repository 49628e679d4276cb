package com.baidu.hi.imageloader;

import android.graphics.Bitmap;

import com.baidu.hi.imageloader.request.ImageRequest2;

/**
 * A loaded image: the request, and the bitmap when it could be had.
 */
public class ImageResult {
    private final ImageRequest2 request;
    private final Bitmap bitmap;

    public ImageResult(ImageRequest2 request, Bitmap bitmap) {
        this.request = request;
        this.bitmap = bitmap;
    }

    public ImageRequest2 getRequest() {
        return request;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isSuccess() {
        return bitmap != null;
    }
}

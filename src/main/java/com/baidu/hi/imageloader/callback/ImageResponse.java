package com.baidu.hi.imageloader.callback;

import com.baidu.hi.imageloader.ImageResult;

/**
 * Gets an image loaded as a bitmap.
 */
public interface ImageResponse {
    void onImageResponse(ImageResult result);
}

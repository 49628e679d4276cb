package com.baidu.hi.imageloader.callback;

import com.baidu.hi.imageloader.ImageResponse;

/**
 * Hears how an image transfer goes.
 */
public interface ImageResponseCallback {
    void onImageResponse(ImageResponse response);
}

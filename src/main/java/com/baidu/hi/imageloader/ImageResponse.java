/*
 * Holds the state of one image transfer; the request it belongs to is attached after construction.
 */
package com.baidu.hi.imageloader;

import com.baidu.hi.imageloader.request.ImageRequest2;

/**
 * How an image transfer stands: resultCode -1 failed, 1 done, 2 in progress (progress percent).
 */
public class ImageResponse {
    private final int resultCode;
    private final int progress;
    private ImageRequest2 request;

    /**
     * An in-progress report: new ImageResponse(40) has resultCode 2 and progress 40.
     */
    public ImageResponse(int progress) {
        this(2, progress);
    }

    public ImageResponse(int resultCode, int progress) {
        this.resultCode = resultCode;
        this.progress = progress;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getProgress() {
        return progress;
    }

    public ImageRequest2 getRequest() {
        return request;
    }

    public void setRequest(ImageRequest2 request) {
        this.request = request;
    }
}

package com.baidu.hi.http;

/**
 * A StringCallback that also follows the bytes moved.
 */
public interface DownloadListener extends StringCallback {

    void onProgress(long current, long total);
}

package com.baidu.hi.http;

/**
 * A StringCallback for a file download that hears its start, progress and end.
 */
public interface TransferListener extends StringCallback {

    void onStart();

    void onProgress(long current, long total);

    void onFinish();
}

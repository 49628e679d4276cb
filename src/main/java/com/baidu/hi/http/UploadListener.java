package com.baidu.hi.http;

import okhttp3.Response;

/**
 * A DownloadListener that may reject a successful response (then no result callback comes) and
 * hears when the transfer ends.
 */
public interface UploadListener extends DownloadListener {

    boolean acceptResponse(Response response);

    void onFinish();
}

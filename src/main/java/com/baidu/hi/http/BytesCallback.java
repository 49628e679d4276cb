package com.baidu.hi.http;

/**
 * Gets the response as bytes with the status code and headers.
 */
public interface BytesCallback extends ResponseCallback {

    void onSuccess(int code, HttpHeader[] headers, byte[] data);

    void onFailure(int code, HttpHeader[] headers, byte[] data);
}

package com.baidu.hi.http;

/**
 * Gets the body of a successful response, or the failure code and the url asked for.
 */
public interface HttpCallback extends ResponseCallback {

    void receive(String response);

    void fail(int code, String url);
}

package com.baidu.hi.http;

/**
 * What AsyncHttpClientManager reports a request's result to; the sub-type picks the callbacks.
 */
public interface ResponseCallback {
}

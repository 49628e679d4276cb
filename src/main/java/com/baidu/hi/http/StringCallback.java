package com.baidu.hi.http;

import java.net.Proxy;

/**
 * Gets the response body as text with the status code and headers.
 */
public interface StringCallback extends ResponseCallback {

    void onSuccess(int code, HttpHeader[] headers, String body);

    /** code is the HTTP status, or -1 (I/O error), -2 (cancelled), -3 (other error). */
    void onFailure(int code, HttpHeader[] headers, String body);

    /** The proxy the request goes through, when one is set. */
    void onProxy(Proxy proxy);

    /** The Cookie header the request is sent with (null when none). */
    void onCookie(String cookie);
}

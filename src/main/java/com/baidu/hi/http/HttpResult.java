package com.baidu.hi.http;

/**
 * Outcome of a synchronous request: the status code (200 for any success) and the body.
 */
public class HttpResult {

    public int code;
    public String response;
}

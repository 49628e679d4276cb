/*
 * Receives a loader's answer: status 200 goes to onSuccess, and any other status goes to
 * onFailure.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.http.HttpHeader;

public interface FShareLoaderListener {
    void onSuccess(int statusCode, HttpHeader[] headers, String body);

    void onFailure(int statusCode, HttpHeader[] headers, String body);
}

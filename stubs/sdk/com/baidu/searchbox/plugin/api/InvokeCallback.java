// Stand-in for the maker's plugin host interface com.baidu.searchbox.plugin.api.InvokeCallback.
package com.baidu.searchbox.plugin.api;

public interface InvokeCallback {

    void onResult(int statusCode, String result);
}

/*
 * Base of the file-share requests. Each subclass sets apiPath, baseUrl and its JSON params in its
 * constructor, and load() joins the URL, posts the params and passes the HTTP status and body to
 * the listener.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpResult;

/**
 * One request to the file-share service: the JSON params are POSTed to baseUrl + apiPath and the
 * answer goes to the listener. load() runs on the caller's thread.
 */
public abstract class FShareLoader {
    protected String apiPath;
    protected String baseUrl;
    public String url;
    private String params;
    private FShareMethodType methodType = FShareMethodType.POST;
    private FShareLoaderListener listener;
    public volatile boolean canceled;

    public abstract String getLoaderName();

    protected void setParams(String params) {
        this.params = params;
    }

    protected void setMethodType(FShareMethodType methodType) {
        this.methodType = methodType;
    }

    public void setListener(FShareLoaderListener listener) {
        this.listener = listener;
    }

    public String getRequestParams() {
        return params;
    }

    public String getRequestUrl() {
        return url;
    }

    public void load() {
        // url is rebuilt on every load and kept, so cancel can find the call by it and
        // getRequestUrl can report it. Before the first load it is null.
        url = baseUrl + apiPath;
        HttpResult result = AsyncHttpClientManager.getInstance().postBodyResult(url, params, null);
        // Without a listener, the request is still sent and its answer is dropped.
        if (listener == null) {
            return;
        }
        // Only status 200 counts as success. A 404 or 500 goes to onFailure with the body as
        // received, and headers are passed as null in both cases.
        if (result.code == 200) {
            listener.onSuccess(result.code, null, result.response);
        } else {
            listener.onFailure(result.code, null, result.response);
        }
    }

    public void cancel() {
        // canceled is volatile so another thread sees the flag. If load has not yet built url,
        // only the flag is set.
        canceled = true;
        if (url != null) {
            AsyncHttpClientManager.getInstance().cancelCall(url);
        }
    }

    @Override
    public String toString() {
        return getLoaderName() + " " + methodType + " " + baseUrl + apiPath + " " + params;
    }
}

package com.baidu.hi.listener;

/**
 * The result of a LoadRequest; called on the request's worker thread.
 */
public interface RequestCallback {

    void onSuccess(LoadRequest request, String response);

    /** error is the HTTP status, or the exception's message when the request could not be made. */
    void onFailure(LoadRequest request, String error);
}

package com.baidu.hi.webapp.utils;

import com.baidu.hi.jsbridge.module.JBMap;

/**
 * Answers one JS call: once through its callback (success with data, or failure with a message),
 * and, for a listener it was registered as, with every later result.
 */
public class HiJsBridgeCall {

    private final JBMap map;
    private Object data;
    private String listener;

    public HiJsBridgeCall(JBMap map) {
        this.map = map;
    }

    public String getDataString() {
        return map.getData();
    }

    /** The data the success answer will carry. */
    public void setData(Object data) {
        this.data = data;
    }

    public void callbackSuccess() {
        map.getBridge().answer(map.getCallbackId(), 0, data);
    }

    public void callbackData(Object data) {
        this.data = data;
        callbackSuccess();
    }

    public void callbackFail(String message) {
        map.getBridge().answer(map.getCallbackId(), 1, message);
    }

    void setListener(String listener) {
        this.listener = listener;
    }

    /** A later result for the page's listener function this call registered. */
    public void notifyListener(Object result) {
        if (listener != null) {
            map.getBridge().notifyListener(listener, result);
        }
    }
}

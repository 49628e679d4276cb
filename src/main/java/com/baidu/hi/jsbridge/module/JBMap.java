package com.baidu.hi.jsbridge.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.webapp.utils.HiJsBridge;

/** The arguments of one JS call: its "data" text and the callback the answer goes to. */
public class JBMap {

    private final HiJsBridge bridge;
    private final String callbackId;
    private final String data;
    private final JSONObject values;

    public JBMap(HiJsBridge bridge, String callbackId, String data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data;
        JSONObject parsed = null;
        try {
            parsed = data == null ? null : JSON.parseObject(data);
        } catch (RuntimeException e) {
            parsed = null;
        }
        values = parsed != null ? parsed : new JSONObject();
    }

    public HiJsBridge getBridge() {
        return bridge;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /** The call's data as the page sent it. */
    public String getData() {
        return data;
    }

    /** A member of the data object, or null. */
    public String getString(String key) {
        return values.getString(key);
    }
}

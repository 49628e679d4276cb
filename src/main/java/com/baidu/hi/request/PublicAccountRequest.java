package com.baidu.hi.request;

import android.content.Context;

import com.baidu.hi.listener.LoadRequest;

import org.json.JSONObject;

/** A call of the public account service, the method named at execution. */
public class PublicAccountRequest extends LoadRequest {

    private String method;

    public void execute(Context context, String method, JSONObject params) {
        this.method = method;
        setParams(params);
        load(context);
    }

    @Override
    protected String getMethod() {
        return method;
    }
}

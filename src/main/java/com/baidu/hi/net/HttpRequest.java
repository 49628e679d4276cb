package com.baidu.hi.net;

import com.baidu.hi.listener.LoadRequest;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service for the info of a third-party app that shares into the chat. The form the
 * caller builds ("api_key=..&t=..&sign=..") becomes the request's parameters.
 */
public class HttpRequest extends LoadRequest {

    public HttpRequest(String data) {
        JSONObject params = new JSONObject();
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                } catch (JSONException e) {
                    LogUtil.e("HttpRequest", "param " + pair, e);
                }
            }
        }
        setParams(params);
    }

    @Override
    protected String getMethod() {
        return "get_app_info";
    }
}

package com.baidu.eap.lib.network;

import org.json.JSONObject;

/**
 * The common part of every auth API reply: {"code": 200, "msg": "...", "data": ...}. Subclasses
 * read their own fields from "data".
 */
public class ApiResponse {
    public static final int CODE_SUCCESS = 200;

    private final int code;
    private final String msg;

    public ApiResponse(JSONObject reply) {
        code = reply.optInt("code", -5);
        msg = reply.optString("msg");
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

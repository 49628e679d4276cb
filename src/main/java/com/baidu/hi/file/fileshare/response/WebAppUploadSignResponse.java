/*
 * Reads the web-app sign answer into private fields exposed through getters: the service code,
 * task id, file id, sign and upload url.
 */
package com.baidu.hi.file.fileshare.response;

import org.json.JSONObject;

/**
 * The web-app sign answer; its "code" is the service's own: 200 go and upload, 304 already stored.
 */
public class WebAppUploadSignResponse extends FShareResponse {
    private int code;
    private long taskId;
    private String fid;
    private String sign;
    private String uploadUrl;

    public WebAppUploadSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        // optInt gives 0 when "code" is missing, so such an answer matches neither 200 nor 304.
        code = o.optInt("code");
        // A missing taskId reads as 0.
        taskId = o.optLong("taskId");
        fid = o.optString("fid", null);
        sign = o.optString("sign", null);
        // The upload target comes from the "url" key and is null when that key is absent.
        uploadUrl = o.optString("url", null);
    }

    public int getCode() {
        return code;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getFid() {
        return fid;
    }

    public String getSign() {
        return sign;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}

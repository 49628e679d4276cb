/*
 * Reads only "fid" besides respCode; it stays null when absent or when the body is null or not
 * JSON.
 */
package com.baidu.hi.file.fileshare.response;

import org.json.JSONObject;

public class ShareFileResponse extends FShareResponse {
    public String fid;

    public ShareFileResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
    }
}

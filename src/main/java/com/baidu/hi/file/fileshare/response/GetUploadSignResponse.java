/*
 * Reads "fid", "sign" and "url" from the reply. Each stays null when its key is absent or when the
 * body was null or not JSON.
 */
package com.baidu.hi.file.fileshare.response;

import org.json.JSONObject;

public class GetUploadSignResponse extends FShareResponse {
    public String fid;
    public String sign;
    public String url;

    public GetUploadSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        sign = o.optString("sign", null);
        url = o.optString("url", null);
    }
}

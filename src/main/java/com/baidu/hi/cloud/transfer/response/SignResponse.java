/*
 * Reply to the upload-signature request: parse copies fid, sign and url from the JSON object, each
 * null when its key is absent.
 */
package com.baidu.hi.cloud.transfer.response;

import com.baidu.hi.file.fileshare.response.FShareResponse;

import org.json.JSONObject;

public class SignResponse extends FShareResponse {
    public String fid;
    public String sign;
    public String url;

    public SignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        sign = o.optString("sign", null);
        url = o.optString("url", null);
    }
}

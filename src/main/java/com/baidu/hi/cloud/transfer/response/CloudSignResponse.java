/*
 * Reply to the download-signature request: parse copies sign and url from the JSON object, each
 * null when its key is absent.
 */
package com.baidu.hi.cloud.transfer.response;

import com.baidu.hi.file.fileshare.response.FShareResponse;

import org.json.JSONObject;

public class CloudSignResponse extends FShareResponse {
    public String sign;
    public String url;

    public CloudSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        sign = o.optString("sign", null);
        url = o.optString("url", null);
    }
}

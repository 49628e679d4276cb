/*
 * Reads a sign reply: parse keeps the sign and url strings, each null when its key is missing from
 * the JSON object.
 */
package com.baidu.hi.video.result;

import com.baidu.hi.file.fileshare.response.FShareResponse;

import org.json.JSONObject;

public class VideoSignResult extends FShareResponse {
    public String sign;
    public String url;

    public VideoSignResult(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        sign = o.optString("sign", null);
        url = o.optString("url", null);
    }
}

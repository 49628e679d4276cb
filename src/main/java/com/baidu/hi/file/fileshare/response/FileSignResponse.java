/*
 * Reads "sign" and "url" from a reply after FShareResponse has set respCode; either is null when
 * its key is missing.
 */
package com.baidu.hi.file.fileshare.response;

import org.json.JSONObject;

public class FileSignResponse extends FShareResponse {
    public String sign;
    public String url;

    public FileSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        sign = o.optString("sign", null);
        url = o.optString("url", null);
    }
}

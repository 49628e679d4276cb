/*
 * Reads fid, sign and url, and maps the "fu" number to an FShareFuCode, all set by parse after the
 * base constructor has read the code.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FShareFuCode;

import org.json.JSONObject;

public class GroupGetUploadSignResponse extends FShareResponse {
    public String fid;
    public String sign;
    public String url;
    public FShareFuCode fuCode;

    public GroupGetUploadSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        sign = o.optString("sign", null);
        url = o.optString("url", null);
        // Any "fu" other than 1, a missing one included, gives FALSE.
        fuCode = o.optInt("fu") == 1 ? FShareFuCode.TRUE : FShareFuCode.FALSE;
    }
}

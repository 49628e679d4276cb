/*
 * Keeps the reply's "signs" array as a list built by FShareSignResult.parseList.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FShareSignResult;

import java.util.List;

import org.json.JSONObject;

public class GroupGetUploadPartSignResponse extends FShareResponse {
    public List<FShareSignResult> signs;

    public GroupGetUploadPartSignResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        // optJSONArray gives null when "signs" is absent or not an array; parseList then receives
        // null.
        signs = FShareSignResult.parseList(o.optJSONArray("signs"));
    }
}

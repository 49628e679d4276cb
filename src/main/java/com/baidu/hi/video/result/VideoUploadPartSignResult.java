/*
 * Reads a part-sign reply: url as a string, null when absent, and the signs array turned into
 * FShareSignResult entries by FShareSignResult.parseList.
 */
package com.baidu.hi.video.result;

import com.baidu.hi.file.fileshare.FShareSignResult;
import com.baidu.hi.file.fileshare.response.FShareResponse;

import java.util.List;

import org.json.JSONObject;

public class VideoUploadPartSignResult extends FShareResponse {
    public String url;
    public List<FShareSignResult> signResults;

    public VideoUploadPartSignResult(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        url = o.optString("url", null);
        signResults = FShareSignResult.parseList(o.optJSONArray("signs"));
    }
}

/*
 * Reads a share reply: parse keeps only fid, which is null when the JSON object lacks that key.
 */
package com.baidu.hi.video.result;

import com.baidu.hi.file.fileshare.response.FShareResponse;

import org.json.JSONObject;

public class VideoShareResult extends FShareResponse {
    public String fid;

    public VideoShareResult(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
    }
}

/*
 * Reads an init-upload reply: parse takes fid and uploadId from the JSON object, each left null
 * when its key is absent.
 */
package com.baidu.hi.video.result;

import com.baidu.hi.file.fileshare.response.FShareResponse;

import org.json.JSONObject;

public class VideoInitUploadResult extends FShareResponse {
    public String fid;
    public String uploadId;

    public VideoInitUploadResult(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        uploadId = o.optString("uploadId", null);
    }
}

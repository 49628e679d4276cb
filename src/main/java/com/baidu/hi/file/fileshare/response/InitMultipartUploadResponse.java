/*
 * Reads fid, uploadId and url from the reply; missing keys leave null.
 */
package com.baidu.hi.file.fileshare.response;

import org.json.JSONObject;

public class InitMultipartUploadResponse extends FShareResponse {
    /**
     * No initializer: parse runs inside the super constructor, and an initializer would run
     * afterwards and wipe the parsed value.
     */
    public String fid;
    public String uploadId;
    public String url;

    public InitMultipartUploadResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        uploadId = o.optString("uploadId", null);
        url = o.optString("url", null);
    }
}

/*
 * Reads the answer that opens a topic multipart upload into public fields: the file id, the upload
 * id (kept as uploadToken), the upload url and the fu flag.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FShareFuCode;

import org.json.JSONObject;

public class TopicGetInitMultiUploadResponse extends FShareResponse {
    public String fid;
    public String uploadToken;
    public String url;
    public FShareFuCode fuCode;

    public TopicGetInitMultiUploadResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        // The service's "uploadId" key is stored under the name uploadToken.
        uploadToken = o.optString("uploadId", null);
        url = o.optString("url", null);
        // optInt gives 0 for a missing fu, so only an explicit 1 yields TRUE.
        fuCode = o.optInt("fu") == 1 ? FShareFuCode.TRUE : FShareFuCode.FALSE;
    }
}

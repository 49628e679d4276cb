/*
 * Reads fid, uploadId and url from the reply and turns its "fu" number into an FShareFuCode.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FShareFuCode;

import org.json.JSONObject;

public class GroupGetInitMultiUploadResponse extends FShareResponse {
    public String fid;
    public String uploadId;
    public String url;
    public FShareFuCode fuCode;

    public GroupGetInitMultiUploadResponse(String body) {
        super(body);
    }

    @Override
    protected void parse(JSONObject o) {
        fid = o.optString("fid", null);
        uploadId = o.optString("uploadId", null);
        url = o.optString("url", null);
        // Only exactly 1 gives TRUE; a missing "fu" reads as 0 and, like 2, gives FALSE.
        fuCode = o.optInt("fu") == 1 ? FShareFuCode.TRUE : FShareFuCode.FALSE;
    }
}

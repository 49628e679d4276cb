/*
 * One part's upload result: the mapped response code and the part's ETag, or null when none was
 * read.
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BosRespCode;

public class BosUploadPartResponse {
    public BosRespCode respCode;
    public String etag;

    @Override
    public String toString() {
        return "BosUploadPartResponse{respCode=" + respCode + ", etag=" + etag + "}";
    }
}

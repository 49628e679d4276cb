/*
 * Whole-file upload result: the mapped response code and the object's ETag, or null when none was
 * read.
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BosRespCode;

public class BosUploadResponse {
    public BosRespCode respCode;
    public String etag;

    @Override
    public String toString() {
        return "BosUploadResponse{respCode=" + respCode + ", etag=" + etag + "}";
    }
}

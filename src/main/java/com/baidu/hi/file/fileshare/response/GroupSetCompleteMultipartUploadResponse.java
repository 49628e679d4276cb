/*
 * Keeps only respCode; the inherited no-op parse ignores all other keys.
 */
package com.baidu.hi.file.fileshare.response;

public class GroupSetCompleteMultipartUploadResponse extends FShareResponse {
    public GroupSetCompleteMultipartUploadResponse(String body) {
        super(body);
    }
}

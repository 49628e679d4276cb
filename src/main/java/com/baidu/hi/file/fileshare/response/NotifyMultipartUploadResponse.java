/*
 * Keeps only respCode; no other keys of the reply are read.
 */
package com.baidu.hi.file.fileshare.response;

public class NotifyMultipartUploadResponse extends FShareResponse {
    public NotifyMultipartUploadResponse(String body) {
        super(body);
    }
}

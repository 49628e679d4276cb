/*
 * Carries nothing but respCode, since parse is not overridden.
 */
package com.baidu.hi.file.fileshare.response;

public class NotifyUploadResponse extends FShareResponse {
    public NotifyUploadResponse(String body) {
        super(body);
    }
}

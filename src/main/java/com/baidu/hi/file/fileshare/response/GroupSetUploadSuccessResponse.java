/*
 * Carries nothing but respCode, since parse is not overridden.
 */
package com.baidu.hi.file.fileshare.response;

public class GroupSetUploadSuccessResponse extends FShareResponse {
    public GroupSetUploadSuccessResponse(String body) {
        super(body);
    }
}

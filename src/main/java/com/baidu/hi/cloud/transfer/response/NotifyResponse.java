/*
 * Reply to the upload notice, with no fields or parsing beyond FShareResponse.
 */
package com.baidu.hi.cloud.transfer.response;

import com.baidu.hi.file.fileshare.response.FShareResponse;

public class NotifyResponse extends FShareResponse {
    public NotifyResponse(String body) {
        super(body);
    }
}

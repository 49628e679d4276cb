/*
 * Wraps a notify reply and adds no fields beyond FShareResponse.
 */
package com.baidu.hi.video.result;

import com.baidu.hi.file.fileshare.response.FShareResponse;

public class VideoNotifyResult extends FShareResponse {
    public VideoNotifyResult(String body) {
        super(body);
    }
}

/*
 * Task pairing a NotifyLoader with FShareTask; parseResponse wraps a reply body in a
 * NotifyResponse, which declares no fields of its own.
 */
package com.baidu.hi.cloud.transfer.request;

import com.baidu.hi.cloud.transfer.loader.NotifyLoader;
import com.baidu.hi.cloud.transfer.response.NotifyResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;

public class NotifyRequest extends FShareTask<NotifyLoader> {
    public NotifyRequest(NotifyLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new NotifyResponse(body);
    }
}

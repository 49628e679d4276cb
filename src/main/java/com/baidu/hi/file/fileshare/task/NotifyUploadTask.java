package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.NotifyUploadLoader;
import com.baidu.hi.file.fileshare.response.NotifyUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a NotifyUploadLoader request through FShareTask; answers and null-body failures both become
 * NotifyUploadResponse.
 */
public class NotifyUploadTask extends FShareTask<NotifyUploadLoader> {
    public NotifyUploadTask(NotifyUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new NotifyUploadResponse(body);
    }
}

package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.NotifyMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.NotifyMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a NotifyMultipartUploadLoader request through FShareTask and reads the answer, or a null
 * body on failure, as NotifyMultipartUploadResponse.
 */
public class NotifyMultipartUploadTask extends FShareTask<NotifyMultipartUploadLoader> {
    public NotifyMultipartUploadTask(NotifyMultipartUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new NotifyMultipartUploadResponse(body);
    }
}

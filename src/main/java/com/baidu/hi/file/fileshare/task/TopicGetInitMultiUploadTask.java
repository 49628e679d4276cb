package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.response.TopicGetInitMultiUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicGetInitMultiUploadLoader request through FShareTask; answers, and the null-body
 * response used on timeout or error, become TopicGetInitMultiUploadResponse.
 */
public class TopicGetInitMultiUploadTask extends FShareTask<TopicGetInitMultiUploadLoader> {
    public TopicGetInitMultiUploadTask(TopicGetInitMultiUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicGetInitMultiUploadResponse(body);
    }
}

package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.TopicSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicSetCompleteMultipartUploadLoader request through FShareTask; the answer, or a null
 * body when there is none, becomes a TopicSetCompleteMultipartUploadResponse whose respCode
 * createResult then sets.
 */
public class TopicSetCompleteMultipartUploadTask extends FShareTask<TopicSetCompleteMultipartUploadLoader> {
    public TopicSetCompleteMultipartUploadTask(TopicSetCompleteMultipartUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicSetCompleteMultipartUploadResponse(body);
    }
}

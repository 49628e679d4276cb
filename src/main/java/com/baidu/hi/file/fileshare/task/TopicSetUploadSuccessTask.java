package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.response.TopicSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicSetUploadSuccessLoader request through FShareTask and turns the answer, or a null
 * body on timeout or error, into TopicSetUploadSuccessResponse.
 */
public class TopicSetUploadSuccessTask extends FShareTask<TopicSetUploadSuccessLoader> {
    public TopicSetUploadSuccessTask(TopicSetUploadSuccessLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicSetUploadSuccessResponse(body);
    }
}

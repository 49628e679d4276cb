package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicGetUploadSignLoader;
import com.baidu.hi.file.fileshare.response.TopicGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicGetUploadSignLoader request through FShareTask and reads its answer, or a null body
 * after timeout or error, as TopicGetUploadSignResponse.
 */
public class TopicGetUploadSignTask extends FShareTask<TopicGetUploadSignLoader> {
    public TopicGetUploadSignTask(TopicGetUploadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicGetUploadSignResponse(body);
    }
}

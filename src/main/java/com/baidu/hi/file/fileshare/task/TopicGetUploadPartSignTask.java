package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.response.TopicGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicGetUploadPartSignLoader request through FShareTask; the answer, or a null body on
 * timeout or error, is read as TopicGetUploadPartSignResponse.
 */
public class TopicGetUploadPartSignTask extends FShareTask<TopicGetUploadPartSignLoader> {
    public TopicGetUploadPartSignTask(TopicGetUploadPartSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicGetUploadPartSignResponse(body);
    }
}

package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.TopicGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.response.TopicGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a TopicGetDownloadSignLoader request through FShareTask; the answer, or a null body on
 * timeout or error, is read as TopicGetDownloadSignResponse.
 */
public class TopicGetDownloadSignTask extends FShareTask<TopicGetDownloadSignLoader> {
    public TopicGetDownloadSignTask(TopicGetDownloadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new TopicGetDownloadSignResponse(body);
    }
}

package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.WebAppUploadSignLoader;
import com.baidu.hi.file.fileshare.response.WebAppUploadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a WebAppUploadSignLoader request through FShareTask and reads the answer, or a null body on
 * failure, as WebAppUploadSignResponse.
 */
public class WebAppUploadSignTask extends FShareTask<WebAppUploadSignLoader> {
    public WebAppUploadSignTask(WebAppUploadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new WebAppUploadSignResponse(body);
    }
}

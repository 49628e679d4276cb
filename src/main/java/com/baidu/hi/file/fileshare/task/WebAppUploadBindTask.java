package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.WebAppUploadBindLoader;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a WebAppUploadBindLoader request through FShareTask; the answer needs no extra fields, so a
 * plain FShareResponse reads it.
 */
public class WebAppUploadBindTask extends FShareTask<WebAppUploadBindLoader> {
    public WebAppUploadBindTask(WebAppUploadBindLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new FShareResponse(body);
    }
}

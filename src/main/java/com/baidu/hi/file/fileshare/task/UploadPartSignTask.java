package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.UploadPartSignLoader;
import com.baidu.hi.file.fileshare.response.UploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs an UploadPartSignLoader request through FShareTask; the answer, or a null body on failure,
 * becomes UploadPartSignResponse with its signs and url.
 */
public class UploadPartSignTask extends FShareTask<UploadPartSignLoader> {
    public UploadPartSignTask(UploadPartSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new UploadPartSignResponse(body);
    }
}

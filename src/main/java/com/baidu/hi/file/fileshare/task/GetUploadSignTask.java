package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GetUploadSignLoader;
import com.baidu.hi.file.fileshare.response.GetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Sends a GetUploadSignLoader request through FShareTask and reads the answer as a
 * GetUploadSignResponse, which is also built with a null body on timeout or error.
 */
public class GetUploadSignTask extends FShareTask<GetUploadSignLoader> {
    public GetUploadSignTask(GetUploadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GetUploadSignResponse(body);
    }
}

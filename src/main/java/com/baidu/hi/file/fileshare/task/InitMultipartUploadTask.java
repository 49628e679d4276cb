package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.InitMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.InitMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs an InitMultipartUploadLoader request through FShareTask; the answer, or a null body on
 * timeout or error, is read as InitMultipartUploadResponse.
 */
public class InitMultipartUploadTask extends FShareTask<InitMultipartUploadLoader> {
    public InitMultipartUploadTask(InitMultipartUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new InitMultipartUploadResponse(body);
    }
}

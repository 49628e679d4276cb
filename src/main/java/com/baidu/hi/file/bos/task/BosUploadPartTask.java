/*
 * Runs the part loader with retries and returns the mapped code plus the part's ETag.
 */
package com.baidu.hi.file.bos.task;

import com.baidu.hi.file.bos.loader.BosUploadPartLoader;
import com.baidu.hi.file.bos.response.BosUploadPartResponse;

public class BosUploadPartTask extends BosCancelable<BosUploadPartLoader> {
    public BosUploadPartTask(BosUploadPartLoader loader) {
        super(loader);
    }

    @Override
    protected Object createResult() {
        BosUploadPartResponse response = new BosUploadPartResponse();
        response.respCode = run();
        // Read after run() returns; it is null when a cancel stopped the loop before any attempt.
        response.etag = loader.etag;
        return response;
    }
}

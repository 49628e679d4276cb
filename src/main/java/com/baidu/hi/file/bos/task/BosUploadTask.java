/*
 * Runs a whole-file upload with retries and returns the mapped code plus the object's ETag.
 */
package com.baidu.hi.file.bos.task;

import com.baidu.hi.file.bos.loader.BosUploadLoader;
import com.baidu.hi.file.bos.response.BosUploadResponse;

public class BosUploadTask extends BosCancelable<BosUploadLoader> {
    public BosUploadTask(BosUploadLoader loader) {
        super(loader);
    }

    @Override
    protected Object createResult() {
        BosUploadResponse response = new BosUploadResponse();
        response.respCode = run();
        // Null if a cancel came before any attempt ran.
        response.etag = loader.etag;
        return response;
    }
}

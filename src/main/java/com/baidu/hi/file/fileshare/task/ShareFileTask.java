package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.ShareFileLoader;
import com.baidu.hi.file.fileshare.response.ShareFileResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a ShareFileLoader request through FShareTask and reads its answer, or a null body on
 * failure, as ShareFileResponse.
 */
public class ShareFileTask extends FShareTask<ShareFileLoader> {
    public ShareFileTask(ShareFileLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new ShareFileResponse(body);
    }
}

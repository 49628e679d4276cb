/*
 * Runs a download loader through BosCancelable's blocking, retrying run() and returns the mapped
 * status in a BosDownloadResponse; no other loader state is read.
 */
package com.baidu.hi.file.bos.processor;

import com.baidu.hi.file.bos.loader.BosDownloadLoader;
import com.baidu.hi.file.bos.response.BosDownloadResponse;
import com.baidu.hi.file.bos.task.BosCancelable;

public class BOSDownloadProcessor extends BosCancelable<BosDownloadLoader> {
    public BOSDownloadProcessor(BosDownloadLoader loader) {
        super(loader);
    }

    @Override
    protected Object createResult() {
        BosDownloadResponse response = new BosDownloadResponse();
        response.respCode = run();
        return response;
    }
}

package com.baidu.hi.file.bos.task;

import com.baidu.hi.file.BaseTask;
import com.baidu.hi.file.bos.BosRespCode;
import com.baidu.hi.file.bos.loader.BosLoader;
import com.baidu.hi.file.bos.loader.BosProgressListener;

/**
 * Runs one object-storage request on the caller's thread, again after a timeout or network error
 * while the retry policy allows, and can be cancelled from another thread.
 */
public abstract class BosCancelable<T extends BosLoader> extends BaseTask<T> {
    protected final T loader;
    private BosProgressListener progressListener;

    protected BosCancelable(T loader) {
        this.loader = loader;
        getRetryPolicy().setMaxRetryCount(3);
    }

    public void setProgressListener(BosProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public String getProcessorName() {
        return getClass().getSimpleName();
    }

    /**
     * Runs the loader and maps its status to a BosRespCode.
     */
    protected BosRespCode run() {
        int status = BosLoader.NETWORK_ERROR;
        while (getRetryPolicy().getRemainingRetryCount() > 0 && !loader.canceled) {
            status = loader.load(progressListener);
            setResponseCode(status);
            if (status != BosLoader.NETWORK_ERROR && status != BosLoader.TIMEOUT) {
                break;
            }
            getRetryPolicy().decreaseRetryCount();
        }
        switch (status) {
            case BosLoader.NETWORK_ERROR:
                return BosRespCode.GET_NETWORK_ERROR;
            case BosLoader.TIMEOUT:
                return BosRespCode.SEND_TIMEOUT;
            default:
                return BosRespCode.parse(status);
        }
    }

    public void cancel() {
        loader.cancel();
    }
}

/*
 * Queues outcome messages for this Handler: what 2 for success, 3 with a text payload, 4 for
 * failure.
 */
package com.baidu.hi.download;

import android.os.Handler;

public class DownloadResultHandler extends Handler {

    public void notifySuccess() {
        sendMessage(obtainMessage(2));
    }

    public void notifyMessage(final String msg) {
        sendMessage(obtainMessage(3, msg));
    }

    public void notifyFailure() {
        sendMessage(obtainMessage(4));
    }

}

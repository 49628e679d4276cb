/*
 * Pairs a DownloadQueue with the executor supplied by a TransactionListener, and removes downloads
 * from both the queue and disk. The executor is fetched from the provider on every call rather
 * than kept.
 */
package com.baidu.hi.download;

import com.baidu.hi.transaction.TransactionListener;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class DownloadManager {

    private final DownloadQueue queue = new DownloadQueue(this);
    private final TransactionListener executorProvider;

    public DownloadManager(final TransactionListener provider) {
        executorProvider = provider;
    }

    public DownloadQueue getQueue() {
        return queue;
    }

    public void removeDownload(final DownloadItem item) {
        // The item is cancelled before its file is deleted; an item already at 100 percent is only
        // notified complete and stays in the queue.
        queue.cancelOrComplete(item);
        deleteDownloadFile(item);
    }

    public void deleteDownloadFile(final DownloadItem item) {
        if (item == null) {
            return;
        }
        // Only type 1 gets the per-id expression directory; other types keep an empty parent path.
        String path = "";
        if (item.getType() == 1) {
            path = ExpressionHelper.getExpressionDir(item.getId());
        }
        String fileName = ExpressionHelper.getFileName(item.getUrl());
        File file = new File(path, fileName);
        if (file.exists() && !file.delete()) {
            LogUtil.e("", "removeDownloadFromDisk delete file failed:" + file.getName());
        }
    }

    public ExecutorService getExecutorService() {
        return executorProvider.getExecutor();
    }
}

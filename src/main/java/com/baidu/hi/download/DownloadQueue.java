/*
 * Tracks active downloads in a copy-on-write list plus a url-keyed map, allowing one active item
 * per url. addTask, removeTask, cancelOrComplete and removeAllDownload update the list and the map
 * together. Nothing here starts an item, and removeAllDownload forgets items without cancelling
 * their tasks.
 */
package com.baidu.hi.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadQueue {

    private final HashMap<String, Object> urlMap = new HashMap<String, Object>();

    private final CopyOnWriteArrayList<DownloadItem> activeTasks = new CopyOnWriteArrayList<DownloadItem>();
    private final ArrayList<DownloadItem> pendingTasks = new ArrayList<DownloadItem>();

    DownloadQueue(DownloadManager manager) {
    }

    public HashMap<String, Object> getUrlMap() {
        return urlMap;
    }

    public void removeTask(final DownloadItem item) {
        activeTasks.remove(item);
        urlMap.remove(item.getUrl());
    }

    public boolean addTask(final DownloadItem item) {
        // Urls are compared with equals, so an item whose url is null never matches and is always
        // added.
        for (DownloadItem task : activeTasks) {
            if (task != null && task.getUrl() != null
                    && task.getUrl().equals(item.getUrl())) {
                return false;
            }
        }
        activeTasks.add(item);
        urlMap.put(item.getUrl(), item);
        return true;
    }

    void cancelOrComplete(final DownloadItem item) {
        if (item.getProgress() < 100) {
            item.cancel();
            activeTasks.remove(item);
            urlMap.remove(item.getUrl());
        } else {
            item.notifyComplete();
        }
    }
    
    public void removeAllDownload() {
        activeTasks.clear();
        urlMap.clear();
    }


}

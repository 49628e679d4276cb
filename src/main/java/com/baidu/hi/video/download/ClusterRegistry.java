/*
 * Keeps process-wide tables of video transaction clusters and their progress widgets, all reached
 * through one lazily created instance. Clusters are keyed by message id and type joined with "@",
 * so message 42 of type 1 maps to "42@1", and lookup, registration and removal all build that same
 * key. Active registration also persists the cluster through the DAO, while pending registration
 * stays in memory only. cancelAll cancels every active cluster on a background thread, then
 * empties the active table and both widget tables, and leaves pending clusters for clearPending.
 */
package com.baidu.hi.video.download;

import android.widget.TextView;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.video.db.TransactionClusterDao;
import com.baidu.hi.widget.progress.CustomProgressBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class ClusterRegistry {
    /**
     * These static tables are assigned by the private constructor, so they hold nothing usable
     * until getInstance has run once.
     */
    static Hashtable<String, TransactionCluster> activeClusters;
    static Hashtable<String, TransactionCluster> pendingClusters;
    private static Hashtable<String, CustomProgressBar> progressBars;
    private static Hashtable<String, TextView> progressTexts;

    public static TransactionCluster currentCluster;
    public static ChatInformation chatInfo;

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ClusterRegistry instance;

    private ClusterRegistry() {
        activeClusters = new Hashtable<>();
        pendingClusters = new Hashtable<>();
        progressBars = new Hashtable<>();
        progressTexts = new Hashtable<>();
    }

    public static ClusterRegistry getInstance() {
        if (instance == null) {
            synchronized (ClusterRegistry.class) {
                if (instance == null) {
                    instance = new ClusterRegistry();
                }
            }
        }
        return instance;
    }

    public TransactionCluster getActiveCluster(long requestId, int type) {
        // Non-positive ids and negative types return null without touching the table;
        // TransactionCluster falls back to 0 and -1 when it has no message, so such a cluster
        // never matches.
        if (requestId > 0 && type >= 0) {
            return activeClusters.get(requestId + "@" + type);
        } else {
            return null;
        }
    }

    public TransactionCluster getPendingCluster(long requestId, int type) {
        if (requestId > 0 && type >= 0) {
            return pendingClusters.get(requestId + "@" + type);
        } else {
            return null;
        }
    }

    public void registerActive(TransactionCluster cluster, ChatInformation message) {
        if (cluster != null) {
            // The DAO insert happens before the table entry is added; a second cluster for the
            // same message replaces the first in the table.
            TransactionClusterDao.getInstance().insert(cluster);
            activeClusters.put(message.getMsgId() + "@" + message.getMsgType(), cluster);
        }
    }

    public void registerPending(TransactionCluster cluster, ChatInformation message) {
        if (cluster != null) {
            pendingClusters.put(message.getMsgId() + "@" + message.getMsgType(), cluster);
        }
    }

    public void unregisterActive(ChatInformation message) {
        if (message != null) {
            activeClusters.remove(message.getMsgId() + "@" + message.getMsgType());
        }
    }

    public void cancelAll() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Iterates a copy of the entries so that cancel callbacks, or other threads
                // changing the table, do not disturb the loop.
                for (Map.Entry<String, TransactionCluster> e : new ArrayList<>(activeClusters.entrySet())) {
                    TransactionCluster c = e.getValue();
                    c.cancel();
                }
                // Runs only after every active cluster has been cancelled, so the progress widgets
                // are dropped together with the clusters.
                clearActive();
            }
        };
        new Thread(runnable).start();
    }

    public CustomProgressBar getProgressBar(String videoKey) {
        return progressBars.get(videoKey);
    }

    public void putProgressBar(String videoKey, CustomProgressBar progressBar) {
        progressBars.put(videoKey, progressBar);
    }

    public TextView getProgressText(String videoKey) {
        return progressTexts.get(videoKey);
    }

    public void putProgressText(String videoKey, TextView progressText) {
        progressTexts.put(videoKey, progressText);
    }

    void clearActive() {
        activeClusters.clear();
        progressBars.clear();
        progressTexts.clear();
    }

    public void clearPending() {
        pendingClusters.clear();
    }
}

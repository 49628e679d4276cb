/*
 * Process-wide singleton that caches, keyed by agentId, the eapp entities that have been opened,
 * their download tasks and download progress bars, plus the eapp currently shown. Callers add
 * entries with addEapp and addEappInfo, update them in place through setEappState and
 * setEappProgress, and drop them per agentId with removeAllFor or all at once with clear. Lookups
 * return null, or 0 for state, when nothing is cached for the id.
 */
package com.baidu.hi.eapp.entity;

import android.support.v4.util.LongSparseArray;
import android.widget.ProgressBar;

import com.baidu.hi.utils.LogUtil;

/**
 * eapp管理类
 *
 */
public class ActiveEappManager {

    // 单例
    private static volatile ActiveEappManager instance;

    // 存放open过的eapp
    private final LongSparseArray<EappEntity> activeEapps = new LongSparseArray<>();
    // 存放下载的eapp的信息
    private final LongSparseArray<DownloadTask> activeEappInfos = new LongSparseArray<>();
    // 存放下载的eapp对应的进度条
    private final LongSparseArray<ProgressBar> progressBars = new LongSparseArray<>();
    // 当前展示的eapp
    private EappEntity mCurrentEapp;

    private ActiveEappManager() {
        LogUtil.d("eappdetail-special", "activeEapps is created");
    }

    /**
     * Double-checked locking: the unlocked first check skips the lock once the instance exists,
     * the second check inside the lock stops two threads that both saw null from each building
     * one, and the volatile field makes the fully built instance visible to other threads.
     */
    public static ActiveEappManager getInstance() {
        if (instance == null) {
            synchronized (ActiveEappManager.class) {
                if (instance == null) {
                    instance = new ActiveEappManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加eapp到缓存
     * @param info eapp对象
     */
    public void addEapp(final EappEntity info) {
        // A second entity with the same agentId replaces the first.
        activeEapps.put(info.getAgentId(), info);
    }

    /**
     * 从缓存中移除eapp
     * @param agentId eapp的agentid
     */
    public void removeEapp(final long agentId) {

        activeEapps.remove(agentId);
    }

    /**
     * 根据agentid从缓存中获取eapp对象
     * @param agentId eapp的agentId
     * @return eapp实体
     */
    public EappEntity getEapp(final long agentId) {
        return activeEapps.get(agentId);
    }

    public void setEappState(long agentId, int state) {
        // Does nothing when no entity is cached for agentId.
        EappEntity eapp = activeEapps.get(agentId);
        if (eapp != null) {
            eapp.setState(state);
        }
    }

    public int getEappState(long aid) {
        // Returns 0 both when the cached state is 0 and when nothing is cached; use containsEapp
        // to tell these apart.
        EappEntity eapp = activeEapps.get(aid);
        if (eapp != null) {
            return eapp.getState();
        } else {
            return 0;
        }
    }
    /**
     * 添加下载信息到缓存中
     * @param downloadTask 下载信息
     */
    public void addEappInfo(final DownloadTask downloadTask) {
        LogUtil.d("ActiveEapps", "-----add active eapp info-----agentId--->" + downloadTask.getAgentId() + "-----");
        activeEappInfos.put(downloadTask.agentId, downloadTask);
    }

    /**
     * 从缓存中删除eapp的下载信息
     * @param agentId eapp的agentId
     */
    public void removeEappInfo(final long agentId) {
        LogUtil.d("ActiveEapps", "-----delete active eapp info-----agentId--->" + agentId + "-----");
        activeEappInfos.remove(agentId);
    }

    /**
     * 根据agentId从缓存中取eapp的下载数据
     * @param agentId eapp的agentId
     * @return DownloadTask
     */
    public DownloadTask getEappInfo(final long agentId) {
        return activeEappInfos.get(agentId);
    }

    /**
     * 根据agentid从所有缓存中移除相关数据
     * @param agentId eapp的agentid
     */
    public void removeAllFor(final long agentId) {

        // Clears the entity, download task and progress bar for one id; an id absent from any of
        // the arrays is ignored there.
        removeEapp(agentId);
        removeEappInfo(agentId);
        removeProgressBar(agentId);
    }

    /**
     * 判断eapp是否存在
     * @param agentId eapp的agentid
     * @return 是否包含该eapp
     */
    public boolean containsEapp(long agentId) {
        return activeEapps.get(agentId) != null;
    }

    /**
     * 从缓存中删除进度条
     * @param agentId eapp的agentid
     */
    public void removeProgressBar(final long agentId) {

        progressBars.remove(agentId);
    }

    /**
     * 设置eapp的进度
     * @param agentId eapp的agentid
     * @param prog eapp的下载进度
     */
    public void setEappProgress(final long agentId, final int prog) {

        // Only updates a task already registered through addEappInfo; progress for an unknown id
        // is dropped.
        DownloadTask info = activeEappInfos.get(agentId);
        if (info != null) {
            info.setProgress(prog);
        }
    }

    /**
     * 清空activeEapps, activeEappInfos, progressBars的数据.
     */
    public void clear() {
        // Leaves mCurrentEapp untouched.
        activeEappInfos.clear();
        activeEapps.clear();
        progressBars.clear();
    }

    public void setCurrentEapp(EappEntity currentEapp) {
        mCurrentEapp = currentEapp;
    }

    public EappEntity getCurrentEapp() {
        return mCurrentEapp;
    }
}

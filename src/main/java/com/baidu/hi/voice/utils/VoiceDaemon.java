/*
 * Process-wide singleton over VoiceThreadManager: start creates the work thread and quit stops it,
 * so work tasks run only between the two, and posting before start finds no work handler.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.utils.LogUtil;

/**
 * VoIP 相关任务的守护线程
 */
public class VoiceDaemon extends VoiceThreadManager {
    private static volatile VoiceDaemon instance;

    /**
     * 获取单例
     */
    public static VoiceDaemon getInstance() {
        if (instance == null) {
            synchronized (VoiceDaemon.class) {
                // Double-checked locking; volatile makes the fully built instance visible to other
                // threads.
                if (instance == null) {
                    instance = new VoiceDaemon();
                }
            }
        }
        return instance;
    }

    private VoiceDaemon() {
    }

    public void start() {
        LogUtil.voip("VoiceDaemonThread", "startWork");
        initWorkThread();
    }

    public void quit() {
        release();
    }
}

package com.baidu.hi.eapp.entity;

/** The download of an app's package: its agent id and progress in percent. */
public class DownloadTask {

    public long agentId;
    private int progress;

    public DownloadTask(long agentId) {
        this.agentId = agentId;
    }

    public long getAgentId() {
        return agentId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}

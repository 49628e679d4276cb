/*
 * Payload for an upload-log command: a begin and end timestamp, a destination URL and a force flag
 * parsed from text, with no check that begin precedes end.
 */
package com.baidu.hi.eapp.entity;

/**
 * 上传日志实体类
 *
 */

public class UploadLogEntity extends CommandContentEntity {

    private long beginTimestamp;
    private long endTimestamp;
    private String destUrl;
    private boolean force;

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getDestUrl() {
        return destUrl;
    }

    public void setDestUrl(String destUrl) {
        this.destUrl = destUrl;
    }

    public void setForce(String force) {
        // Only the exact string "1" sets force; "true", "01", " 1" or null leave it false.
        this.force = "1".equals(force);
    }

    public boolean isForce() {
        return force;
    }

    @Override
    public String toString() {
        return "UploadLogEntity [beginTimestamp=" + beginTimestamp + ", endTimestamp=" + endTimestamp + ", destUrl=" + destUrl + ", force="
                + force + "]";
    }
}

/*
 * Mutable, Serializable state for one HTTP file download: identity (primaryKey, fid, md5), source
 * URLs, local path, size, a status code from the constants declared here, progress percent and
 * step, finish time, and the listeners to notify. It only holds data. Every accessor stores or
 * returns its field exactly as given, with no range or state checks, so any status int or percent
 * value is accepted.
 */
package com.baidu.hi.entity;

import com.baidu.hi.AppBaseEntity;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.logic.DownloadManager;

import java.io.Serializable;
import java.util.List;

public class HttpDownloadFile extends AppBaseEntity implements Serializable {
    /**
     * status starts at STATUS_NOT_EXIST (0) until setStatus changes it.
     */
    public final static int STATUS_NOT_EXIST = 0;
    public final static int STATUS_DELETE = 6;
    public final static int STATUS_START = 7;
    public final static int STATUS_RESUME = 8;
    public final static int STATUS_PENDING = 9;

    private String primaryKey;
    private String fid;
    private String fileLocalPath;
    private String name;
    private String extension;
    private long file_size;
    private String thumbnail_url;
    private String download_url;
    private int status = STATUS_NOT_EXIST;
    private int percent;
    /**
     * Exposed as getCallbacks and setCallbacks, which store and return the caller's list reference
     * itself, so the caller and this object share one list.
     */
    private List<DownloadManager.TransferListener> listeners;
    /**
     * Read and written only through isGoing and setGoing; this class never derives it from status
     * or status from it.
     */
    private boolean isGoing;
    private long finishTime;
    /**
     * Defaults to 1 rather than 0.
     */
    private int progressStep = 1;
    private FileType fileType;
    private String md5;

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public boolean isGoing() {
        return isGoing;
    }

    public void setGoing(boolean going) {
        isGoing = going;
    }

    public int getProgressStep() {
        return progressStep;
    }

    public void setProgressStep(int progressStep) {
        this.progressStep = progressStep;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public List<DownloadManager.TransferListener> getCallbacks() {
        return listeners;
    }

    public void setCallbacks(List<DownloadManager.TransferListener> callbacks) {
        this.listeners = callbacks;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}

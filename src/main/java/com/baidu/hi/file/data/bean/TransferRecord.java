/*
 * Mutable holder for one transfer-list row. Each private field has a plain getter and setter that
 * read or store it directly, with no validation, derived values or links between fields, so an
 * unset field reads back as 0 or null. State codes, progress and the transaction hash are kept
 * only as the ints they were given.
 */
package com.baidu.hi.file.data.bean;

/**
 * One row of the transfer list: a file being (or once) sent or fetched, with its state and the
 * hash of the transaction working on it. transferType 1 is an upload, 2 a download.
 */
public class TransferRecord {
    private String fid;
    private long uid;
    private long gid;
    private long targetId;
    private int targetType;
    private int status;
    /**
     * Only 1 (upload) and 2 (download) have a meaning, but any int is accepted.
     */
    private int transferType;
    private String path;
    private String name;
    /**
     * A long, so sizes beyond 2 GiB fit.
     */
    private long size;
    /**
     * md5 and bmd5 are independent strings; nothing here computes them or checks them against the
     * file at path.
     */
    private String md5;
    private String bmd5;
    private long time;
    private String extra;
    private String owner;
    /**
     * A record holds only this number, not the transaction itself, so matching it to a live
     * transaction is up to the code that keeps the transactions.
     */
    private int taskHash;
    private String nickName;
    /**
     * Held apart from path; neither is derived from the other.
     */
    private String dirPath;
    private long sessionKey;
    private String shareKey;
    /**
     * Kept apart from owner and ownerName; setting one leaves the others unchanged.
     */
    private long ownerId;
    private String ownerName;
    private String remark;
    private String fileInfo;
    private String checksum;
    private int displayType;
    private String msgKey;
    /**
     * A plain int code, unlike the FileType enum that FileListItem holds.
     */
    private int fileType;
    /**
     * Any int is stored; nothing here bounds it.
     */
    private int progress;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Overwrites the state without checking the transition from the old one.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getBmd5() {
        return bmd5;
    }

    public void setBmd5(String bmd5) {
        this.bmd5 = bmd5;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getTaskHash() {
        return taskHash;
    }

    public void setTaskHash(int taskHash) {
        this.taskHash = taskHash;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public long getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(long sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getShareKey() {
        return shareKey;
    }

    public void setShareKey(String shareKey) {
        this.shareKey = shareKey;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stores the value as is, so progress can move backwards if a caller passes a smaller number.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}

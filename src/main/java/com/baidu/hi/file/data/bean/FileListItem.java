package com.baidu.hi.file.data.bean;

import com.baidu.hi.file.bos.FileType;

/**
 * One file of a chat's file list as the file search returns it, kept on the row that shows it:
 * the service's short keys (fn name, fid, fs size, fm md5, up uploader, ft/dt its type codes,
 * ut upload time, upuid uploader id) and what the row may offer.
 */
public class FileListItem {
    private String fn;
    private String fid;
    private long fs;
    private String fm;
    private String up;
    private int ft;
    private int dt;
    private long ut;
    private long upuid;
    private boolean canDelete;
    private boolean alreadyDownload;
    private FileType fileType;

    public void setFn(String fn) {
        this.fn = fn;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setFs(long fs) {
        this.fs = fs;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public void setUp(String up) {
        this.up = up;
    }

    public void setFt(int ft) {
        this.ft = ft;
    }

    public void setDt(int dt) {
        this.dt = dt;
    }

    public void setUt(long ut) {
        this.ut = ut;
    }

    public void setUpuid(long upuid) {
        this.upuid = upuid;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setAlreadyDownload(boolean alreadyDownload) {
        this.alreadyDownload = alreadyDownload;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public String toString() {
        return "FileListItem{fid=" + fid + ", fn=" + fn + ", fs=" + fs + ", fm=" + fm + ", up=" + up + ", ft=" + ft
                + ", dt=" + dt + ", ut=" + ut + ", upuid=" + upuid + ", canDelete=" + canDelete
                + ", alreadyDownload=" + alreadyDownload + ", fileType=" + fileType + "}";
    }
}

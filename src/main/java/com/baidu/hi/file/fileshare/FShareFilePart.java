package com.baidu.hi.file.fileshare;

/**
 * One byte range of a file in transfer: number (from 1), start and size, the md5 of the range, the
 * signature that lets it through object storage, and the etag storage answered for it.
 */
public class FShareFilePart {
    private final int num;
    private long start;
    private long size;
    private String md5;
    private String sign;
    private String etag;
    private String fileId;
    private String uploadId;

    public FShareFilePart(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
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

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}

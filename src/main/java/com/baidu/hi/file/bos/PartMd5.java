/*
 * Holds one part of a multipart upload: its part number, its checksum string, and the part's start
 * position and size as longs. It has no setters, so values never change after construction.
 */
package com.baidu.hi.file.bos;

/**
 * PartMd5 for bucket multi upload
 */
public class PartMd5 {
    private int partNumber;
    private String md5;
    private long partStart;
    private long partSize;

    /**
     * Values are stored as given without checks, so a negative size or a null md5 is kept as is.
     */
    public PartMd5(int partNumber, String md5, long partStart, long partSize) {
        this.partNumber = partNumber;
        this.md5 = md5;
        this.partStart = partStart;
        this.partSize = partSize;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getMd5() {
        return md5;
    }

    public long getPartStart() {
        return partStart;
    }

    public long getPartSize() {
        return partSize;
    }

    @Override
    public String toString() {
        return "PartMD5 [partNumber=" + partNumber + ", md5=" + md5 + ", partStart=" + partStart + ", partSize=" + partSize + "]";
    }
}

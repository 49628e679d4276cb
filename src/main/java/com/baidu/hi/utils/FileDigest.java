package com.baidu.hi.utils;

/** MD5 (lower-case hex) and byte size of a file's content. */
public class FileDigest {
    public final String md5;
    public final long size;

    public FileDigest(String md5, long size) {
        this.md5 = md5;
        this.size = size;
    }
}

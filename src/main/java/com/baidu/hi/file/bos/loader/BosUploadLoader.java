/*
 * Sends the file as a PUT body from offset 0 through FileRangeBody, adding Content-MD5 only when
 * an md5 was given. It keeps the reply's ETag in the public etag field, which BosUploadTask reads
 * after its retry loop ends.
 */
package com.baidu.hi.file.bos.loader;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stores a whole file in one PUT; the object's etag comes back in the ETag header.
 */
public class BosUploadLoader extends BosLoader {
    private final File file;
    private final long fileSize;
    private final String md5;
    public String etag;

    public BosUploadLoader(File file, String url, long fileSize, String md5, String sign) {
        super(url, sign);
        this.file = file;
        this.fileSize = fileSize;
        this.md5 = md5;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, BosProgressListener listener) {
        if (md5 != null) {
            builder.header("Content-MD5", md5);
        }
        // fileSize, not the file's length on disk, sets the body length; a shorter file makes the
        // write fail with an IOException.
        return builder.put(new FileRangeBody(file, 0, fileSize, listener)).build();
    }

    @Override
    protected void readResponse(Response response, BosProgressListener listener) {
        etag = response.header("ETag");
        response.close();
    }
}

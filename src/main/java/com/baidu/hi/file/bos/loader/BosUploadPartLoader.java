/*
 * Reuses the URL already on the builder, appends partNumber and uploadId query parameters, and
 * sends only the part's byte range as a PUT through FileRangeBody, with Content-MD5 when an md5
 * was given. BosUploadPartTask then reads the ETag left in etag.
 */
package com.baidu.hi.file.bos.loader;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stores one part of a multipart upload: PUT url?partNumber=N&amp;uploadId=U with the part's bytes;
 * the part's etag comes back in the ETag header.
 */
public class BosUploadPartLoader extends BosLoader {
    private final File file;
    private final String uploadId;
    private final int partNumber;
    private final long size;
    private final long start;
    private final String md5;
    public String etag;

    public BosUploadPartLoader(File file, String url, String uploadId, int partNumber, long size, long start, String md5, String sign) {
        super(url, sign);
        this.file = file;
        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.size = size;
        this.start = start;
        this.md5 = md5;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, BosProgressListener listener) {
        HttpUrl target = builder.build().url().newBuilder()
                .addQueryParameter("partNumber", String.valueOf(partNumber))
                .addQueryParameter("uploadId", uploadId).build();
        if (md5 != null) {
            builder.header("Content-MD5", md5);
        }
        // Example: the second 5 MB part has start 5242880 and size 5242880, so bytes 5242880
        // through 10485759 are sent.
        return builder.url(target).put(new FileRangeBody(file, start, size, listener)).build();
    }

    @Override
    protected void readResponse(Response response, BosProgressListener listener) {
        etag = response.header("ETag");
        response.close();
    }
}

/*
 * Answer to completing a topic multipart upload; it reads nothing beyond what FShareResponse
 * itself reads.
 */
package com.baidu.hi.file.fileshare.response;

public class TopicSetCompleteMultipartUploadResponse extends FShareResponse {
    public TopicSetCompleteMultipartUploadResponse(String body) {
        super(body);
    }
}

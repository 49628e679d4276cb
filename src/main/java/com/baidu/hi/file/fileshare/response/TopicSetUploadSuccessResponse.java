/*
 * Answer to reporting a finished topic upload; it holds nothing beyond what FShareResponse reads.
 */
package com.baidu.hi.file.fileshare.response;

public class TopicSetUploadSuccessResponse extends FShareResponse {
    public TopicSetUploadSuccessResponse(String body) {
        super(body);
    }
}

/*
 * Wraps a base response and copies its XML without parsing anything.
 */
package com.baidu.hi.bean.response;

/**
 * 空response
 *
 */
public class EmptyResponse extends BaseResponse {
    public EmptyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}

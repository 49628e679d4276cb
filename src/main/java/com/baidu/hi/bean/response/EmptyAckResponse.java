/*
 * Wraps a base response without reading any extra fields from it.
 */
package com.baidu.hi.bean.response;

public class EmptyAckResponse extends BaseResponse {

    public EmptyAckResponse(final BaseResponse response) {
        super(response);
    }

}

/*
 * Wraps a base response and parses nothing further from it.
 */
package com.baidu.hi.bean.response;

public class EmptyResponse2 extends BaseResponse {

    public EmptyResponse2(final BaseResponse response) {
        super(response);

    }
}

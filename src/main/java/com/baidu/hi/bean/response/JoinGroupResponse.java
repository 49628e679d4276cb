package com.baidu.hi.bean.response;

/**
 * Answer to friend:ack, confirming a friend who accepted; may ask for a verify code like VerifyResponse.
 */
public class JoinGroupResponse extends VerifyResponse {

    public JoinGroupResponse(BaseResponse response) {
        super(response);
    }
}

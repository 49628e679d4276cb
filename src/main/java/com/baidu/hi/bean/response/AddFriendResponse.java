package com.baidu.hi.bean.response;

/**
 * Answer to friend:add, adding a friend; may ask for a verify code like VerifyResponse.
 */
public class AddFriendResponse extends VerifyResponse {

    public AddFriendResponse(BaseResponse response) {
        super(response);
    }
}

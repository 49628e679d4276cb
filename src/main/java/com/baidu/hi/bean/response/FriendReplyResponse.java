package com.baidu.hi.bean.response;

/**
 * Answer to friend:reply, answering a friend request; may ask for a verify code like VerifyResponse.
 */
public class FriendReplyResponse extends VerifyResponse {

    public FriendReplyResponse(BaseResponse response) {
        super(response);
    }
}

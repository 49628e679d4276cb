package com.baidu.hi.bean.response;

/**
 * Answer to friend:reply, answering a friend request (not a VerifyResponse: SystemMessageLogic
 * would take it for the answer to a security:verify).
 */
public class FriendReplyResponse extends BaseResponse {

    public FriendReplyResponse(BaseResponse response) {
        super(response);
    }
}

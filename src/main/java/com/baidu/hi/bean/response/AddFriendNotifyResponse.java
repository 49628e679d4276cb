package com.baidu.hi.bean.response;

/**
 * friend:add_notify: someone asks to become the user's friend (from, to, time headers; the
 * request text in the body). OfflineMsgResponse.toSysMessage turns it into a verify-box entry.
 */
public class AddFriendNotifyResponse extends BaseResponse {

    public AddFriendNotifyResponse(BaseResponse response) {
        super(response);
    }
}

package com.baidu.hi.bean.response;

import com.baidu.hi.entity.SysMessage;

/**
 * friend:ack_notify: the answer to the user's friend request (agree 1 accepted, 0 refused) as a
 * verify-box message.
 */
public class FriendReplyNotifyResponse extends BaseResponse {

    private final SysMessage sysMessage;

    public FriendReplyNotifyResponse(BaseResponse response) {
        super(response);
        sysMessage = OfflineMsgResponse.toSysMessage(response);
        if (sysMessage != null) {
            sysMessage.setStatus(response.getInt("agree"));
        }
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }
}

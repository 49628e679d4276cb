package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage2;

/**
 * msg:msg_sync: a message the user sent from another device, to show in this one's history.
 */
public class MsgSyncResponse extends BaseResponse {

    public final ChatMessage2 message;

    public MsgSyncResponse(BaseResponse response) {
        super(response);
        message = new ChatMessage2();
        message.setResponse(response);
    }
}

package com.baidu.hi.bean.response;

import com.baidu.hi.entity.Conversation;

import java.util.List;

/**
 * Answer to msg:clear_conversation: the conversations the server did not clear (conversation
 * tags with type and chat_id whose result is not 0, 0 for done).
 */
public class ClearConversationResponse extends BaseResponse {

    public final List<Conversation> failedDeletes;

    public ClearConversationResponse(BaseResponse response) {
        super(response);
        failedDeletes = ClearConversationNotifyResponse.parseConversations(xml, true);
    }
}

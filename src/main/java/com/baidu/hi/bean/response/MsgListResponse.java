/*
 * Reads one page of a conversation's messages. The constructor copies the begin_key, end_key and
 * next_timestamp headers, then OfflineMsgResponse.parseMessages decodes each msg tag's Base64 body
 * into a nested packet, putting eapp packets into eappItems and all others into messages.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage2;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to query:get_msg_list: messages of one conversation as nested packets, like
 * OfflineMsgResponse. Code 210: more remain, ask again from getNextTimestamp().
 */
public class MsgListResponse extends BaseResponse {

    public final List<ChatMessage2> messages = new ArrayList<>();

    private final List<EappMessageItem> eappItems = new ArrayList<>();

    public final String beginKey;

    public final String endKey;

    private final long nextTimestamp;

    public MsgListResponse(BaseResponse response) {
        super(response);
        beginKey = response.getString("begin_key");
        endKey = response.getString("end_key");
        nextTimestamp = response.getLong("next_timestamp");
        // This runs after super, so xml is already set. An empty body leaves both lists empty, and
        // a parse error midway keeps whatever was added before it.
        OfflineMsgResponse.parseMessages(xml, messages, eappItems);
    }

    public List<ChatMessage2> getMessages() {
        return messages;
    }

    public List<EappMessageItem> getEappItems() {
        return eappItems;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }
}

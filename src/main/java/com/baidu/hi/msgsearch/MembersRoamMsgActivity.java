/*
 * Narrows the base chat search to one member. initParam reads the member id after the base setup,
 * and accepts keeps only the messages whose opposite uid equals it.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;

import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.entity.ChatInformation;

/**
 * 群里某个成员说过的话: 同会话内搜索, 只列这个成员发的消息.
 * Intent (字符串): 会话的 "chat_intent_chatId", "chat_intent_type" 和成员的 "chatUserImid".
 */
public class MembersRoamMsgActivity extends ChatSearchActivity {
    private long memberId;

    @Override
    protected void initParam(Context context) {
        super.initParam(context);
        try {
            // Long.parseLong throws NumberFormatException for a null or non-numeric extra, so a
            // missing id becomes 0 and only messages with uid 0 pass accepts.
            memberId = Long.parseLong(getIntent().getStringExtra("chatUserImid"));
        } catch (NumberFormatException e) {
            memberId = 0L;
        }
    }

    @Override
    protected boolean accepts(ChatInformation info) {
        return info.getOppositeUid() == memberId;
    }
}

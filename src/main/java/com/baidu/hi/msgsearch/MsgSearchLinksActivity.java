package com.baidu.hi.msgsearch;

import android.content.Context;
import android.util.Patterns;

import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.entity.ChatInformation;

/**
 * 群里发过的链接: 同会话内搜索, 只列带网址的消息.
 * Intent: "chat_intent_chatId" (long) 群 id, "chat_intent_type" (int) 会话类型.
 */
public class MsgSearchLinksActivity extends ChatSearchActivity {

    @Override
    protected void initParam(Context context) {
        chatId = getIntent().getLongExtra("chat_intent_chatId", 0L);
        chatType = getIntent().getIntExtra("chat_intent_type", 2);
    }

    @Override
    protected boolean accepts(ChatInformation info) {
        return Patterns.WEB_URL.matcher(info.getPlainText()).find();
    }
}

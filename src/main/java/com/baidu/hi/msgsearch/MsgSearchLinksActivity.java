/*
 * Loads up to a batch of the conversation's messages on a background task, keeps the messages that
 * are link cards or whose text contains web URLs, and hands them to the list adapter on the UI
 * thread. Tapping a row reopens the chat at that message by passing its base message id. chatId
 * and chatType are read in initView before the adapter and the fetch use them.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;

import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.common.message.MsgDiffListener;
import com.baidu.hi.common.message.MsgGetDiffTransaction;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 群里发过的链接: 同会话内的消息, 只列带网址的 (分享的链接是卡片, 文字里的链接可展开), 由 PictureWallAdapter 列出;
 * 点一条回到聊天, 定位到这条消息.
 * Intent: "chat_intent_chatId" (long) 群 id, "chat_intent_type" (int) 会话类型.
 */
public class MsgSearchLinksActivity extends ChatSearchActivity {

    private final List<PictureWallEntity> links = new ArrayList<>();

    @Override
    protected void initView(Context context) {
        // These base-class fields are set here because both the click handler and the fetch below
        // read them. A missing extra gives id 0 and type 2.
        chatId = getIntent().getLongExtra("chat_intent_chatId", 0L);
        chatType = getIntent().getIntExtra("chat_intent_type", 2);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The click handler reads chatId and chatType when a row is tapped, so the values set
        // above are the ones it passes to Chat.
        final PictureWallAdapter adapter = new PictureWallAdapter(context, links, new ItemClickListener<PictureWallEntity>() {
            @Override
            public void onItemClick(int position, PictureWallEntity data) {
                IntentUtil.startActivity(MsgSearchLinksActivity.this, Chat.class, "chatUserImid", chatId,
                        "chat_intent_type", chatType, "locate_msg_key", data.getsBaseMsgId());
            }

            // A long press does nothing.
            @Override
            public void onItemLongClick(int position, PictureWallEntity data) {
            }
        });
        list.setAdapter(adapter);
        setContentView(list);
        // The fetch runs on the TaskExecutor thread. Its numeric arguments go to
        // MsgGetDiffTransaction unchanged, and its only output here is the message list in the
        // callback.
        TaskExecutor.getInstance().execute(new MsgGetDiffTransaction(chatType, chatId, false, 0L, 500, 10000L,
                false, new MsgDiffListener() {
            @Override
            public void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
                                            final List<ChatInformation> messageList) {
                // toLinks is a pure function over the list, so the filtering runs on the
                // callback's thread, and only the adapter update moves to the UI thread.
                final List<PictureWallEntity> found = toLinks(messageList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addMessages(found);
                    }
                });
            }
        }));
    }

    /** The messages with a link: a shared link as a card, a text with its links and where each starts. */
    private static List<PictureWallEntity> toLinks(List<ChatInformation> messages) {
        List<PictureWallEntity> found = new ArrayList<>();
        // A null list is treated as empty: the loop condition stops before the first get, and an
        // empty result is still posted.
        for (int i = 0; messages != null && i < messages.size(); i++) {
            ChatInformation info = messages.get(i);
            String text = info.getPlainText();
            PictureWallEntity entity = new PictureWallEntity();
            // A message counts as a card only if it is of share type and carries a share message.
            // A share-type message with no share message is kept only when its text has a URL.
            entity.linksCard = info.isShareMessageType() && info.getShareMessage() != null;
            entity.shareMessage = info.getShareMessage();
            entity.urlList = new ArrayList<>();
            entity.urlIndexList = new ArrayList<>();
            Matcher url = Patterns.WEB_URL.matcher(text == null ? "" : text);
            while (url.find()) {
                entity.urlList.add(url.group());
                entity.urlIndexList.add(url.start());
            }
            // Drops a message that is neither a card nor has any URL, before the ChatMessage is
            // built.
            if (!entity.linksCard && entity.urlList.isEmpty()) {
                continue;
            }
            ChatMessage message = new ChatMessage();
            message.setDisplayMsg(text);
            message.setMsgKeyOne(info.getMsgKeyOne());
            entity.message = message;
            entity.fromUser = info.getOppositeUid();
            // Shifting msgKeyOne right by 20 bits divides it by 1048576, dropping the low 20 bits.
            // For example, 5 * 1048576 + 3 gives 5.
            entity.uploadTime = info.getMsgKeyOne() >> 20;
            found.add(entity);
        }
        return found;
    }
}

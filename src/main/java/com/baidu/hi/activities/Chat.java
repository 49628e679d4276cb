package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.MessageReadAckCommand;
import com.baidu.hi.common.chat.DraftPresenter;
import com.baidu.hi.common.message.ChatUiCallback;
import com.baidu.hi.common.message.MsgDiffListener;
import com.baidu.hi.common.message.MsgGetDiffTransaction;
import com.baidu.hi.common.message.MsgReceiveCallback;
import com.baidu.hi.common.message.MsgReceiveProcessor;
import com.baidu.hi.common.message.MsgSenderPresenter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.widget.ChatListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天界面: 标题, 消息列表, 输入框和发送键. 打开时从本地库和服务器取最近的消息, 收到的和发出的消息加到列表末尾,
 * 离开时留下草稿.
 * Intent: "chatUserImid" 对方 imid 或群 id, "chat_intent_type" 会话类型 (1 单聊, 2 群, 6 话题, 7 公众号; 缺省 1);
 * "locate_msg_key" / "locate_msg_id2" 打开后定位到的消息.
 */
public class Chat extends SelectActivity implements ChatUiCallback, MsgReceiveCallback, ChatListView.ChatUiController,
        DraftPresenter.DraftView {
    private static final int PAGE_SIZE = 20;

    private long chatId;
    private int chatType;
    private TextView titleView;
    private ChatListView chatListView;
    private EditText input;
    private View sendButton;
    private MsgSenderPresenter sender;
    private MsgReceiveProcessor receiver;
    private DraftPresenter draftPresenter;
    private boolean settingDraft;
    /** The message to show on opening (ChatManager.locateMessage): its key, else its msgId2. */
    private String locateMsgKey;
    private long locateMsgId2;

    @Override
    protected void initParam(Context context) {
        chatId = getIntent().getLongExtra("chatUserImid", 0L);
        chatType = getIntent().getIntExtra("chat_intent_type", 1);
        locateMsgKey = getIntent().getStringExtra("locate_msg_key");
        locateMsgId2 = getIntent().getLongExtra("locate_msg_id2", 0L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        locateMsgKey = intent.getStringExtra("locate_msg_key");
        locateMsgId2 = intent.getLongExtra("locate_msg_id2", 0L);
        locateRequestedMessage();
    }

    /** Scrolls to the message the intent names, once it is in the list. */
    private void locateRequestedMessage() {
        if (locateMsgKey == null && locateMsgId2 == 0L) {
            return;
        }
        List<ChatInformation> items = chatListView.getListAdapter().getMessages();
        for (int i = 0; i < items.size(); i++) {
            ChatInformation item = items.get(i);
            if ((locateMsgKey != null && locateMsgKey.equals(item.getMsgKey()))
                    || (locateMsgId2 != 0L && item.getsMsgId2() == locateMsgId2)) {
                locateMsgKey = null;
                locateMsgId2 = 0L;
                jumpToMessage(i);
                return;
            }
        }
    }

    @Override
    protected void initView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setPadding(24, 24, 24, 24);
        root.addView(titleView);
        chatListView = new ChatListView(context, null);
        root.addView(chatListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(context);
        send.setText(R.string.send);
        sendButton = send;
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
        titleView.setText(chatTitle());
        chatListView.setUiController(this);
    }

    @Override
    protected void initListener(Context context) {
        ChatManager.getInstance().setCurrentChat(chatId, chatType);
        sender = new MsgSenderPresenter(this);
        sender.setChat(chatId, chatType);
        sender.attach();
        receiver = new MsgReceiveProcessor(this);
        receiver.setChat(chatId, chatType);
        receiver.init();
        draftPresenter = new DraftPresenter(this);
        draftPresenter.scheduleCacheInit(chatId, chatType);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingDraft) {
                    draftPresenter.markDirty(chatId, chatType, true);
                    draftPresenter.onEditableChanged(s);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (text.trim().length() > 0) {
                    sender.sendNormalMessage(text, false, false);
                }
            }
        });
        loadLatestMessages();
    }

    private String chatTitle() {
        if (chatType == 2 || chatType == 6) {
            Group group = GroupLogic.getInstance().getGroup(chatId);
            if (group != null) {
                return group.name;
            }
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(chatId);
            if (contact != null) {
                return contact.getShownName();
            }
        }
        return String.valueOf(chatId);
    }

    /** 本地库 (不够时再问服务器) 里最近的消息. */
    private void loadLatestMessages() {
        TaskExecutor.getInstance().execute(new MsgGetDiffTransaction(chatType, chatId, false, 0L, PAGE_SIZE, 10000L,
                false, new MsgDiffListener() {
            @Override
            public void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
                                            final List<ChatInformation> messageList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessages(messageList);
                        chatListView.scrollToLast();
                        locateRequestedMessage();
                    }
                });
            }
        }));
    }

    /** New messages join the list; a changed one (recalled, updated) takes its row's place. */
    private void showMessages(List<ChatInformation> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<ChatInformation> rows = chatListView.getListAdapter().getMessages();
        List<ChatInformation> added = new ArrayList<>();
        for (ChatInformation info : list) {
            int at = -1;
            for (int i = 0; info.getMsgId() > 0 && i < rows.size() && at < 0; i++) {
                if (rows.get(i).getMsgId() == info.getMsgId()) {
                    at = i;
                }
            }
            if (at >= 0) {
                rows.set(at, info);
            } else {
                added.add(info);
            }
        }
        chatListView.addMessages(null, added);
        markRead(list);
    }

    /**
     * The other side's messages now on screen are read: the chat's unread count goes and their
     * senders get a read ack (msg_read_ack).
     */
    private void markRead(List<ChatInformation> shown) {
        MessageReadManager.getInstance().markAllReadAsync(chatId, chatType);
        List<MsgAckEntity> acks = new ArrayList<>();
        for (ChatInformation info : shown) {
            if (!info.isMsgInOut() && info.getMsgKeyOne() > 0) {
                MsgAckEntity ack = new MsgAckEntity();
                ack.type = info.getMsgType();
                ack.from = info.from;
                ack.toId = info.toId;
                ack.sMsgId2 = info.getsMsgId2();
                ack.sBaseMsgId = info.getMsgKeyOne();
                acks.add(ack);
            }
        }
        if (!acks.isEmpty()) {
            NetworkManager.getInstance().send(new MessageReadAckCommand(acks));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatManager.getInstance().setCurrentChat(chatId, chatType);
        receiver.resume();
        draftPresenter.restoreDraftFromCache(chatId, chatType);
    }

    @Override
    protected void onPause() {
        draftPresenter.storeDraftToCache(chatId, chatType, input.getText());
        draftPresenter.storeAllDraftsToDB();
        receiver.pause();
        ChatManager.getInstance().setCurrentChat(0L, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sender.detach();
        receiver.unregister();
        super.onDestroy();
    }

    // ---- 发消息的界面回调 ----

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void insertItemIntoEnd(ChatInformation chatInformation) {
        chatListView.setAddView(chatInformation);
    }

    @Override
    public void dismissReplyMsgView() {
    }

    @Override
    public void clearEditText() {
        input.setText("");
    }

    @Override
    public void uploadImageThumbnail(String thumbnailPath, String oldThumbnailPath) {
        chatListView.getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void uploadImageProgress(int percentage, String filePath) {
        chatListView.getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void updateMessageStatus(ChatInformation chatInformation) {
        chatListView.setUpdateView(chatInformation);
    }

    // ---- 收消息 ----

    @Override
    public void showAndReceiveChatInformationList(final List<ChatInformation> chatInfoList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessages(chatInfoList);
            }
        });
    }

    @Override
    public void showAndReceiveNeedDeleteMsg(final List<ChatInformation> chatInformations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : chatInformations) {
                    chatListView.setRemoveView(Collections.singletonList(info.getMsgKeyOne()));
                }
            }
        });
    }

    @Override
    public void showAndReceiveOtherChatInformationList(boolean schemeMatched, List<ChatInformation> chatInformationList,
                                                       int messageType, long otherChatId) {
        // Messages of other chats show in the conversation list, not here.
    }

    @Override
    public void showAndSendChatInformationList(final List<ChatInformation> sendList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : sendList) {
                    chatListView.setUpdateView(info);
                }
            }
        });
    }

    // ---- 列表的界面控制 ----

    @Override
    public long getChatImid() {
        return chatId;
    }

    @Override
    public int getChatType() {
        return chatType;
    }

    @Override
    public boolean isLocateMode() {
        return false;
    }

    @Override
    public void showUnreadTip() {
    }

    @Override
    public void hideUnreadTip() {
    }

    @Override
    public boolean isBackToBottomEnabled() {
        return false;
    }

    @Override
    public boolean isBackToBottomShown() {
        return false;
    }

    @Override
    public void showBackToBottom() {
    }

    @Override
    public void hideBackToBottom() {
    }

    @Override
    public void locateMessage(int locateType, long msgKeyOne, long msgId2) {
        if (locateType == 1) {
            chatListView.scrollToLast();
            return;
        }
        List<ChatInformation> items = chatListView.getListAdapter().getMessages();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMsgKeyOne() == msgKeyOne) {
                jumpToMessage(i);
                return;
            }
        }
    }

    @Override
    public void onChatClick() {
        hideSoftKeyboard();
    }

    @Override
    public void showFastLocateToLatest() {
    }

    @Override
    public int getUnreadVisibleThreshold() {
        return 1;
    }

    @Override
    public void showReplyMessage(ChatInformation chatInformation, String restr) {
        input.setText(restr);
        input.setSelection(input.length());
    }

    @Override
    public void jumpToMessage(int position) {
        chatListView.setSelection(position + chatListView.getHeaderViewsCount());
    }

    @Override
    public void startCommonLoading(String tip) {
    }

    @Override
    public void dismissCommonLoading(String tip) {
    }

    @Override
    public void sendFailMessage(ChatInformation info) {
        sender.sendFailMessage(info);
    }

    @Override
    public void locateHistoryMessage(int top, long sessionType, long sessName, long serialnum, long offset) {
    }

    @Override
    public boolean isReadAckEnabled() {
        return true;
    }

    @Override
    public void onScrolledAwayFromBottom() {
    }

    // ---- 草稿 ----

    @Override
    public void setDraftContent(CharSequence content, int cursorPos) {
        settingDraft = true;
        input.setText(content);
        input.setSelection(Math.min(cursorPos, input.length()));
        settingDraft = false;
    }

    @Override
    public boolean inputViaAudio() {
        return false;
    }

    @Override
    public void toggleSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, 0);
        }
    }

    @Override
    public void toggleSoftKeyboardWithKpsConflict() {
        toggleSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    // ---- 多选与删除 (列表项和适配器调用) ----

    /** 长按 "多选": 输入栏让位给选择. */
    public void changeMessageChooserMode(boolean chooser) {
        sendButton.setEnabled(!chooser);
    }

    public void setBatchSelectBtnNormal() {
        sendButton.setEnabled(false);
    }

    public void setBatchSelectBtnDisable() {
        sendButton.setEnabled(false);
    }

    public void initBatchSelectBtn() {
        sendButton.setEnabled(false);
    }

    public void hideViewForBatchSelect() {
        input.setVisibility(View.GONE);
    }

    /** 删除一条消息: 服务器和本地库都删掉, 再从列表去掉. */
    public void deleteMsgForSure(ChatInformation chatInformation) {
        if (MessageLogic.getInstance().sendDeleteMsg(chatInformation)) {
            chatListView.setRemoveView(Collections.singletonList(chatInformation.getMsgKeyOne()));
        }
    }
}

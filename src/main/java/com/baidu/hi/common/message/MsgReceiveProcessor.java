/*
 * Filters message buffers from MessageEventCenter down to the conversation given to setChat and
 * forwards them to a MsgReceiveCallback. init registers this listener and unregister removes it.
 * chatId and chatType start at 0, so matchesChat finds no match until setChat is called.
 * onBufferUpdated sorts entries by display mode and event type; dispatchChatMessages and
 * dispatchSendMessages either call the callback at once or, between pause and resume, queue the
 * entries in pending lists that resume replays. Messages for other conversations and deletion
 * diffs go straight to the callback even while paused.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.event.MessageEventCenter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 会话界面的消息接收分发
 */
public class MsgReceiveProcessor implements MsgListListener {

    /**
     * Reads and writes of this flag and of both pending lists happen under the lock on
     * MsgReceiveProcessor.class, so no dispatch can fall between a check and a queue. That lock is
     * the class object, so every instance shares it.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Entries for the current chat held back while paused, kept in arrival order until resume
     * drains them.
     */
    private final List<ChatInformation> pendingMyMessages = new ArrayList<>();
    private final List<ChatInformation> pendingSendMessages = new ArrayList<>();

    private final MsgReceiveCallback callback;

    /**
     * Both stay 0 until setChat; with chatType 0 none of the cases in matchesChat can return true.
     */
    private long chatId;
    private int chatType;

    public MsgReceiveProcessor(MsgReceiveCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置当前会话对象信息
     * @param chatId 对话id
     * @param chatType 对话type
     */
    public void setChat(long chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    public void init() {
        MessageEventCenter.getInstance().register(this);
    }

    public void unregister() {
        MessageEventCenter.getInstance().unregister(this);
    }

    /**
     * Message types 1 and 4 are treated as one: either type matches a chat opened with type 1 or 4
     * when oppositeUid equals chatId. Types 2 and 6 need an exact type match and compare
     * oppositeOwner. Type 7 needs an exact type match and compares oppositeUid. Any other type
     * never matches. Example: chatType 1, chatId 42 and a type-4 message with oppositeUid 42 gives
     * true.
     */
    private boolean matchesChat(ChatInformation info) {
        switch (info.getMsgType()) {
            case 1:
            case 4:
                return (this.chatType == 1
                        || this.chatType == 4)
                        && (this.chatId == info.getOppositeUid());
            case 2:
            case 6:
                return this.chatType == info.getMsgType()
                        && this.chatId == info.getOppositeOwner();
            case 7:
                return this.chatType == info.getMsgType()
                        && this.chatId == info.getOppositeUid();
            default:
                return false;
        }
    }

    @Override
    public void onBufferUpdated(MessageBuffer buffer) {
        if (buffer == null
                || buffer.isEmpty()) {
            return;
        }
        // Display mode 1 is split by event type, and mode 2 goes to the send path. Other modes and
        // unknown event types are ignored.
        if (buffer.getDisplayMode() == 1) {
            switch (buffer.getEventType()) {
                // Event type 1 sends entries for this chat to the main list. Other entries go to
                // the other-chat path only when their system message type is 0. Null or selected
                // entries are skipped.
                case 1:
                    List<ChatInformation> matchedChatInformation = new ArrayList<>();
                    List<ChatInformation> otherChatInformation = new ArrayList<>();
                    for (ChatInformation information : buffer.getList()) {
                        if (information == null
                                || information.isSelected()) {
                            continue;
                        }
                        if (matchesChat(information)) {
                            // Link spans are built before dispatch, so the callback gets ready
                            // entries; skipped entries are left untouched.
                            information.buildLinkSpans(HiApplication.context);
                            matchedChatInformation.add(information);
                        } else if (information.getSystemMsgType() == 0) {
                            information.buildLinkSpans(HiApplication.context);
                            otherChatInformation.add(information);
                        }
                    }
                    // 我的消息
                    dispatchChatMessages(matchedChatInformation);
                    // 其他消息
                    dispatchOtherChatMessages(otherChatInformation);
                    break;
                // Event type 2 keeps only type-2 entries of this chat, and event type 3 below does
                // the same for type 6.
                case 2:
                    List<ChatInformation> infoList = new ArrayList<>();
                    for (ChatInformation information : buffer.getList()) {
                        if (information == null
                                || information.getMsgType() != 2
                                || !matchesChat(information)) {
                            continue;
                        }
                        information.buildLinkSpans(HiApplication.context);
                        infoList.add(information);
                    }
                    dispatchChatMessages(infoList);
                    break;
                case 3:
                    List<ChatInformation> topicChatList = new ArrayList<>();
                    for (ChatInformation information : buffer.getList()) {
                        if (information == null
                                || information.getMsgType() != 6
                                || !matchesChat(information)) {
                            continue;
                        }
                        information.buildLinkSpans(HiApplication.context);
                        topicChatList.add(information);
                    }
                    dispatchChatMessages(topicChatList);
                    break;
            }
        } else if (buffer.getDisplayMode() == 2) {
            List<ChatInformation> infoList = new ArrayList<>();
            for (ChatInformation information : buffer.getList()) {
                if (information == null
                        || !matchesChat(information)) {
                    continue;
                }
                information.buildLinkSpans(HiApplication.context);
                infoList.add(information);
            }
            // 自己发的消息
            dispatchSendMessages(infoList);
        }
    }

    @Override
    public void onDiffListUpdated(List<ChatInformation> diffList) {
        // Deletion diffs are never held while paused. Only entries matching this chat are
        // reported, and an empty result produces no call.
        if (callback == null || diffList == null || diffList.isEmpty()) {
            return;
        }
        List<ChatInformation> matchedChatInformation = new ArrayList<>();
        for (ChatInformation information : diffList) {
            if (information == null
                    || !matchesChat(information)) {
                continue;
            }
            matchedChatInformation.add(information);
        }
        if (matchedChatInformation.size() != 0) {
            callback.showAndReceiveNeedDeleteMsg(matchedChatInformation);
        }
    }

    /**
     * The paused check and the queueing run together under the lock, but the callback runs after
     * the lock is released, so a slow UI call does not hold up pause or resume.
     */
    private void dispatchChatMessages(@NonNull List<ChatInformation> chatInformationList) {
        if (callback == null
                || chatInformationList.isEmpty()) {
            return;
        }
        boolean queued;
        synchronized (MsgReceiveProcessor.class) {
            queued = paused.get();
            if (queued) {
                pendingMyMessages.addAll(chatInformationList);
                LogUtil.w("MsgReceive", "add into myMsgPendingList " + pendingMyMessages.size());
            }
        }
        if (!queued) {
            callback.showAndReceiveChatInformationList(chatInformationList);
        }
    }

    /**
     * The first entry decides the type and target id for the whole list, even if later entries
     * come from other chats. This path is not held back by pause.
     */
    private void dispatchOtherChatMessages(@NonNull List<ChatInformation> chatInformationList) {
        if (chatInformationList.isEmpty()) {
            return;
        }
        ChatInformation chatInformation = chatInformationList.get(0);
        if (chatInformation == null) {
            return;
        }

        boolean schemeMatched = false;
        long chatId;
        switch (chatInformation.msgType){
            case 2:
            case 6:
                // For group types 2 and 6, schemeMatched becomes true for scheme 2, 3, 4 or 5. It
                // stays false when the group is not found, and the id reported is still
                // oppositeOwner.
                Group group = GroupLogic.getInstance().findGroup(chatInformation.oppositeOwner);
                if(group != null){
                    int scheme = GroupLogic.getGroupScheme(group.id);
                    schemeMatched = scheme == 3 || scheme == 4
                            || scheme == 2 || scheme == 5;
                }
                chatId = chatInformation.getOppositeOwner();
                break;

            case 7:
                chatId = chatInformation.oppositeUid;
                break;
            default:
                chatId = chatInformation.oppositeUid;
        }
        final int messageType = chatInformation.msgType;
        if (null != callback) {
            callback.showAndReceiveOtherChatInformationList(schemeMatched, chatInformationList, messageType, chatId);
        }
    }

    private void dispatchSendMessages(@NonNull List<ChatInformation> chatInformationList) {
        if (callback == null
                || chatInformationList.isEmpty()) {
            return;
        }
        boolean queued;
        synchronized (MsgReceiveProcessor.class) {
            queued = paused.get();
            if (queued) {
                pendingSendMessages.addAll(chatInformationList);
                LogUtil.w("MsgReceive", "add into sendMsgPendingList " + pendingSendMessages.size());
            }
        }
        if (!queued) {
            callback.showAndSendChatInformationList(chatInformationList);
        }
    }

    /**
     * From now on, matched and sent entries queue instead of reaching the callback.
     */
    public void pause() {
        synchronized (MsgReceiveProcessor.class) {
            paused.set(true);
        }
    }

    /**
     * Copies and clears both pending lists and clears the flag inside the lock, then replays the
     * copies outside it through the normal dispatch methods. If pause runs again in between, the
     * entries are queued again, not lost. Chat messages replay before sent messages, so their
     * interleaving across the two lists is not kept.
     */
    public void resume() {
        final List<ChatInformation> tempSendList = new ArrayList<>();
        final List<ChatInformation> tempMyList = new ArrayList<>();
        synchronized (MsgReceiveProcessor.class) {
            if (pendingMyMessages.size() > 0 || pendingSendMessages.size() > 0) {

                tempMyList.addAll(pendingMyMessages);
                pendingMyMessages.clear();
                LogUtil.w("MsgReceive", "resumeMsgReceive in myMsgTempList " + tempMyList.size());

                tempSendList.addAll(pendingSendMessages);
                pendingSendMessages.clear();
                LogUtil.w("MsgReceive", "resumeMsgReceive in sendMsgTempList " + tempSendList.size());

            }
            paused.set(false);
        }
        // An empty copy makes the dispatch return at once without calling the callback.
        dispatchChatMessages(tempMyList);
        dispatchSendMessages(tempSendList);
    }
}

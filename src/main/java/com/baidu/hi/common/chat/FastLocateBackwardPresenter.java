/*
 * Keeps a stack of jump positions for the chat screen so the user can step back to earlier spots,
 * and decides when the back-to-bottom button shows. pushLocatePosition adds entries, and goBack
 * pops one and asks the ChatLocateView to locate it. When the stack is empty, goBack locates with
 * type 1 instead. onMessagesScrolled follows the last visible message across calls through
 * prevBoundKey and the lastBound fields, drops stack entries the user has scrolled past, and shows
 * the bottom button when the list moves toward older messages. Display and click events are
 * reported through TaskExecutor.
 */
package com.baidu.hi.common.chat;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.baidu.hi.common.chat.viewstub.ChatLocateView;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.FastLocateBackwardEntity;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.util.List;
import java.util.Stack;

/**
 * 会话跳转能力：返回上一位置功能 Presenter
 */

public class FastLocateBackwardPresenter {

    private final static String TAG = "FastLocateBackwardPresenter";

    @NonNull
    private final ChatLocateView chatView;

    /**
     * msgKeyOne of the message recorded the last time the list reached its end; starting at -1
     * lets the first end-of-list record through for any key of -1 or more.
     */
    private long lastBoundKey = -1;
    /**
     * msgId2 of the same recorded message, used to match it when keys are equal.
     */
    private long lastBoundMsgId = -1;
    /**
     * Key of the last visible message from the previous scroll callback; -1 means none yet, so the
     * first callback only stores a key and judges no direction.
     */
    private long prevBoundKey = -1;
    /**
     * The loc value that came with the recorded end message; a new record needs a loc no smaller
     * than this.
     */
    private long lastBoundIndex = -1;

    @NonNull
    private final Stack<FastLocateBackwardEntity> backStack = new Stack<>();

    public FastLocateBackwardPresenter(@NonNull final ChatLocateView chatView) {
        this.chatView = chatView;
    }

    @UiThread
    public void pushLocatePosition(final long orderId, final long msgId) {
        // Every position pushed here carries the fixed locate type 2, which goBack passes back to
        // locateMessage.
        pushEntity(new FastLocateBackwardEntity(2, orderId, msgId));
    }

    /**
     * 记录跳转位置
     * @param entity FastLocateBackwardEntity
     */
    private void pushEntity(@NonNull final FastLocateBackwardEntity entity) {
        LogUtil.d(TAG, "push to stack :: " + entity.toString());
        // Must run before the push, because once the entry is in, the stack is no longer empty and
        // nothing would be reported.
        reportTopShownIfEmpty();     // 推入首个元素到空栈前做上报
        backStack.push(entity);
        logStack();
    }

    /**
     * 返回上一位置
     */
    @UiThread
    public void goBack() {
        // With nothing stacked, it locates with type 1 and zero ids and reports a bottom click
        // rather than a previous-position click.
        if (isStackEmpty()) {
            chatView.locateMessage(1, 0L, 0L);
            reportBottomClicked();
        } else {
            final FastLocateBackwardEntity entity = backStack.pop();
            LogUtil.d(TAG, "pop stack by LOCATE backward :: " + entity.toString());
            logStack();
            // The popped entry's own type and ids are replayed, so an entry from
            // pushLocatePosition is revisited with type 2.
            chatView.locateMessage(entity.locateType, entity.msgKeyOne, entity.msgId2);
            if (isStackEmpty()) {
                reportPreviousClicked();    // pop操作之后，如果栈变空予以上报
            }
        }
    }

    /**
     * 将栈中不比此消息更新的位置记录全部pop
     * 逐一判断栈顶元素，如果不新于此消息则出栈，否则中断遍历
     *
     * @param latestMessage 当前最后可见的消息
     */
    @UiThread
    private void popStaleEntries(@Nullable final ChatInformation latestMessage) {
        // A null message gives nothing to compare against, so the stack is left unchanged.
        if (latestMessage == null) {
            return;
        }
        // Only the top is inspected each round, and the loop stops at the first newer entry
        // without looking beneath it. The key test applies even when both msgId2 values are set,
        // so either comparison can keep an entry. Example: the top key is 50, the message key is
        // 60, and both msgId2 are 0, so the top is popped; the next top key is 80, so the loop
        // stops.
        while (!isStackEmpty()) {
            final FastLocateBackwardEntity anchor = backStack.peek();
            // msgId2 均有效时按 msgId2 比较，否则仅按照 msgKeyOne 比较
            if ((anchor.msgId2 != 0 && latestMessage.getsMsgId2() != 0 && anchor.msgId2 > latestMessage.getsMsgId2())
                    || (anchor.msgKeyOne > latestMessage.getMsgKeyOne())) {
                break;
            }
            backStack.pop();
            logStack();
        }
    }

    /**
     * 滚动消息列表时，记录最底部位置并判断是否显示返回底部按钮
     */
    public void onMessagesScrolled(@Nullable final List<ChatInformation> messages, final int first,
                                   final int visible, final int total,
                                   final int headerCount, final int footerCount, int loc) {
        // Nothing is done when every row fits on screen (visible equals total) or there are no
        // messages.
        if (visible == total || messages == null || messages.isEmpty()) { return; }
        // Turns the adapter position of the last visible row into a messages index by removing
        // header rows; with first 3, visible 5 and 1 header, this gives 6.
        int lastVisible = first + visible - headerCount - 1;
        if (first + visible == total) {  // 列表已滚动到末尾
            // At the end, the footer rows are on screen too, so they are also removed; with 1
            // footer, 6 becomes 5.
            lastVisible -= footerCount;
            // Index of the first visible message, which becomes the recorded bound.
            int bottom = first - headerCount;
            if (bottom >= 0 && bottom < messages.size()) {
                final ChatInformation msg = messages.get(bottom);
                // The bound is updated only when neither the key nor loc goes backwards, so it can
                // only move forward.
                if (msg.getMsgKeyOne() >= lastBoundKey && loc >= lastBoundIndex) {
                    lastBoundKey = msg.getMsgKeyOne();
                    lastBoundMsgId = msg.getsMsgId2();
                    lastBoundIndex = loc;
                }
            }
        }
        // Removing header and footer rows can give -1 or an index past the list, so out-of-range
        // values skip the rest.
        if (lastVisible >= 0 && messages.size() > lastVisible) {
            final ChatInformation final_Item = messages.get(lastVisible);
            long key = final_Item.getMsgKeyOne();
            // A message with msgKeyOne 0 gets a key from its ctime shifted left 20 bits so it can
            // still be compared; for example, ctime "5" gives 5242880.
            if (key == 0) {
                key = (Long.parseLong(final_Item.getMsgCtime())) << 20;
            }
            // Direction is judged only after an earlier callback has set prevBoundKey.
            if (prevBoundKey != -1) {
                if (key < prevBoundKey) {   // 最后可见消息变旧
                    // The button shows only if it is hidden and the last visible message is older
                    // than the recorded bound, or is that same message with the same key and
                    // msgId2.
                    if (!chatView.isBackToBottomShown() &&
                            (key < lastBoundKey || (key == lastBoundKey && final_Item.getsMsgId2() == lastBoundMsgId))) {
                        reportBottomShown();
                        chatView.showBackToBottom();
                    }
                } else if (key > prevBoundKey) {   // 最后可见消息变新
                    // Scrolling toward newer messages drops stacked positions the user has already
                    // passed.
                    popStaleEntries(final_Item);
                }
            }
            // This is independent of the direction check: the button also shows when the view
            // allows it and the last visible message is behind the conversation's latest key.
            if (chatView.isBackToBottomEnabled() && !chatView.isBackToBottomShown()) {
                showBackButtonIfBehind(final_Item);
            }
            // Stored last, so the next callback compares against this one.
            prevBoundKey = key;
        }
    }

    /**
     * 更新有新消息时判断是否需要隐藏返回底部按钮
     *
     * @param latestMessage 当前对话最新一条消息
     */
    public void hideBackButtonIfAtLatest(@Nullable final ChatInformation latestMessage) {
        if (latestMessage != null) {
            final Conversation conversation = ConversationManager.getInstance().findConversation(
                    chatView.getChatImid(), chatView.getChatType());
            // The button is hidden once the message key reaches the conversation's stored
            // msgKeyOne; if the conversation is not found, nothing changes.
            if (conversation != null && latestMessage.getMsgKeyOne() >= conversation.getMsgKeyOne()) {
                chatView.hideBackToBottom();
            }
        }
    }

    /**
     * 消息滚动时，消息早于会话最新消息则显示返回底部按钮
     *
     * @param cv ChatInformation
     */
    private void showBackButtonIfBehind(@Nullable final ChatInformation cv) {
        if (cv != null) {
            final Conversation conversation = ConversationManager.getInstance().findConversation(
                    chatView.getChatImid(), chatView.getChatType());
            // Uses strict less-than, so a message whose key equals the conversation's key shows
            // nothing, matching the >= in hideBackButtonIfAtLatest.
            if (conversation != null && cv.getMsgKeyOne() < conversation.getMsgKeyOne()) {
                chatView.showBackToBottom();
            }
        }
    }

    /**
     * Empty判断
     * @return true if empty
     */
    public boolean isStackEmpty() {
        return backStack.empty();
    }

    private void logStack() {
        LogUtil.d(TAG, "stack = " + backStack.toString());
    }

    /**
     * 栈为空时上报按钮显示
     */
    private void reportTopShownIfEmpty() {
        // Both display reports fire only when the stack goes from empty to non-empty, and the
        // bottom display is not reported again while the button is already shown.
        if (isStackEmpty()) {
            reportPreviousShown();
            if (!chatView.isBackToBottomShown()) {
                reportBottomShown();
            }
        }
    }

    /**
     * 上报：PV-返回上一位置
     */
    private void reportPreviousShown() {
        LogUtil.d(TAG, "[REPORT] 返回上一位置-显示");
        reportBusiness(1, -1);
    }

    /**
     * 上报：返回上一位置-点击
     */
    private void reportPreviousClicked() {
        LogUtil.d(TAG, "[REPORT] 返回上一位置-点击");
        reportBusiness(1, 8);
    }

    /**
     * 上报：PV-到底部
     */
    private void reportBottomShown() {
        LogUtil.d(TAG, "[REPORT] 返回底部-显示");
        reportBusiness(2, -1);
    }

    /**
     * 上报：返回底部-点击
     */
    private void reportBottomClicked() {
        LogUtil.d(TAG, "[REPORT] 返回底部-点击");
        reportBusiness(2, 8);
    }

    /**
     * viewType is 1 from the previous-position helpers and 2 from the back-to-bottom helpers;
     * actionType is -1 for a display and 8 for a click.
     */
    private void reportBusiness(@IntRange(from = 1, to = 2) int viewType, int actionType) {
        // The chat type is read on the calling thread, and only the report call itself is handed
        // to TaskExecutor.
        final int chatType = chatView.getChatType();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                BusinessReport.reportFastLocate(chatType, viewType, actionType);
            }
        });
    }
}

/*
 * Holds one chat's type and id together with the ChatFragment that will display it, and passes the
 * same values to that fragment through a Bundle given to setBundle. The optional unread count,
 * message position and message location start at -1, -1 and null, and updateFromMessage later
 * overwrites the count and location from a Conversation. equals matches either another ChatParams
 * or a ChatFragment by type and id, with types 1 and 4 treated as one chat. isTouchOutsideList
 * lets a caller test a touch against the fragment's message list.
 */
package com.baidu.hi.common.chat.chatview;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import com.baidu.hi.activities.ChatFragment;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.widget.ChatListView;

/**
 *@Description 聊天好友信息类
 **/
public class ChatParams {
    private int chatType ;
    private long chatId;
    private int unreadCount = -1;
    private int msgPosition = -1;
    private final ChatFragment activityView;
    private MsgLocationInfo msgLocationInfo;

    /**
     * Each instance creates its own fragment, so two ChatParams for the same chat never share one;
     * here the bundle carries only the type and id.
     */
    public ChatParams(int ct, long cid) {
        activityView = new ChatFragment();
        Bundle b = new Bundle();
        b.putInt("chat_intent_type", ct);
        b.putLong("chatUserImid", cid);
        chatType = ct;
        chatId = cid;
        getView().setBundle(b);
    }

    /**
     * activity view
     *
     * @return activity view
     */
    public ChatFragment getActivityView() {
        return activityView;
    }


    /**
     * chat type
     *
     * @return int
     */
    public int getChatType() {
        return chatType;
    }

    /**
     * chat id
     *
     * @return long
     */
    public long getChatId() {
        return chatId;
    }

    /**
     * Every argument except msgPosition is written into the fragment's bundle; msgPosition is kept
     * only on this object, where setMsgPosition can change it later.
     */
    public ChatParams(int ct, long cid, int unreadCount, int msgPosition,
                      MsgLocationInfo msgLocationInfo, boolean cloudMessageSearch, boolean isChatSearch, String msgId,
                      boolean isMsgChooser) {
        activityView = new ChatFragment();
        Bundle b = new Bundle();
        b.putInt("chat_intent_type", ct);
        b.putLong("chatUserImid", cid);
        b.putInt("chat_unread_nums", unreadCount);
        b.putParcelable("msg_location_info", msgLocationInfo);
        b.putBoolean("is_cloud_msg_search", cloudMessageSearch);
        b.putString("msg_body", msgId);
        b.putBoolean("from_chat_search", isChatSearch);
        b.putBoolean("IS_MESSAGE_CHOOSER", isMsgChooser);
        this.chatType = ct;
        this.chatId = cid;
        this.unreadCount = unreadCount;
        this.msgPosition = msgPosition;
        this.msgLocationInfo = msgLocationInfo;
        getView().setBundle(b);
    }

    public ChatView getView() {
        return activityView;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getMsgPosition() {
        return msgPosition;
    }

    public void setMsgPosition(int msgPosition) {
        this.msgPosition = msgPosition;
    }

    public MsgLocationInfo getMsgLocationInfo() {
        return msgLocationInfo;
    }

    /**
     * A null conversation clears the location and sets the unread count to 0 rather than back to
     * -1; HeadsAdapter hides the badge for either value.
     */
    public void updateFromMessage(Conversation msg) {
        if (null != msg) {
            MsgLocationInfo msgLocation = new MsgLocationInfo();
            // The conversation keeps only its last message's key: id and time both come from it.
            msgLocation.setMsgId(msg.getMsgKeyOne());
            msgLocation.setMsgTime(msg.getBaseMsgTime());
            msgLocation.setBaseMsgId(msg.getMsgKeyOne());
            msgLocation.setBaseMsgTime(msg.getBaseMsgTime());
            msgLocation.setSMsgId2(msg.getsMsgId2());
            msgLocationInfo = msgLocation;
            unreadCount = msg.getUnreadCount();
        } else {
            msgLocationInfo = null;
            unreadCount = 0;
        }
    }

    /**
     * Only type and id are compared: for example (4, 100) equals (1, 100), while (6, 100) does not
     * equal (2, 100), and any type other than 1, 2, 4, 6 or 7 never compares equal, even to
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatParams) {
            return isSameChat((ChatParams) o);
        } else if (o instanceof ChatFragment) {
            return isSameChat((ChatFragment) o);
        } else {
            return false;
        }
    }

    /**
     * The switch runs on the other object's type, and for types 1 and 4 this side only needs to be
     * 1 or 4 as well.
     */
    private boolean isSameChat(ChatParams chatParams) {
        switch (chatParams.getChatType()) {
            case 1:
            case 4:
                return (this.chatType == 1
                        || this.chatType == 4)
                        && this.chatId == chatParams.getChatId();
            case 2:
            case 6:
            case 7:
                return this.chatType == chatParams.getChatType()
                        && this.chatId == chatParams.getChatId();
            default:
                return false;
        }
    }

    /**
     * The list's global visible rectangle is compared with the event's raw coordinates truncated
     * to int; with no list yet, the touch counts as inside.
     */
    public boolean isTouchOutsideList(MotionEvent ev) {
        ChatListView cl = activityView.getChatListView();
        if (cl != null) {
            Rect rect = new Rect();
            cl.getGlobalVisibleRect(rect);
            return !rect.contains((int) ev.getRawX(), (int) ev.getRawY());
        } else {
            return false;
        }
    }

    /**
     * Same rule as the ChatParams overload, with the type and id read from the fragment's
     * getChatType and getChatImid.
     */
    private boolean isSameChat(ChatFragment cv) {
        int ct = cv.getChatType();
        switch (ct) {
            case 1:
            case 4:
                return (this.chatType == 1
                        || this.chatType == 4)
                        && this.chatId == cv.getChatImid();
            case 2:
            case 6:
            case 7:
                return this.chatType == cv.getChatType()
                        && this.chatId == cv.getChatImid();
            default:
                return false;
        }
    }

}

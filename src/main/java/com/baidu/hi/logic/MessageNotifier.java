/*
 * Shows system notifications for received chat messages on a dedicated background thread. A list
 * handed to enqueueNotifications is processed after a half-second delay, one message at a time.
 * Each message that asks for notification gets a title and a sender name, chosen by its type from
 * contacts, groups or public accounts. It is also given @, receipt and follow flags and an unread
 * count, taken from the message itself on some device makers and from the stored conversation on
 * the rest. notifyUser then shows the notification and sets the launcher badge, but only while the
 * app is online and the push settings allow it. getDisplayText is a standalone helper that builds
 * the notification text of a message.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.utils.BadgeManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.MessageBox;

import java.util.List;

/**
 * 消息通知
 *
 */
public class MessageNotifier {
    /**
     * Bound to the looper of the thread started in the constructor. All notification work
     * therefore runs serially on that one thread, which is never quit.
     */
    private final Handler handler;

    /**
     * Each instance starts its own thread.
     */
    MessageNotifier() {
        HandlerThread handlerThread = new HandlerThread("NotificationThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void enqueueNotifications(final List<ChatMessage> messageList) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                showNotifications(messageList);
            }
        };
        // Runs 500 ms later on the notification thread. The list is held by reference, so changes
        // the caller makes before then are seen.
        this.handler.postDelayed(task, 500);
    }

    void showNotifications(List<ChatMessage> messageList) {
        if (messageList != null && messageList.size() > 0) {
            for (ChatMessage message : messageList) {
                if (message.isNeedNotification()) {
                    showNotification(message);
                }
            }
        }
    }

    private void showNotification(ChatMessage message) {
        // On these five makers, a message already pushed or notified by the maker leaves the outer
        // switch with no notification. Every other message falls through to the shared path.
        switch (android.os.Build.MANUFACTURER.toLowerCase()) {
            case "huawei":
            case "oppo":
            case "xiaomi":
            case "vivo":
            case "meizu":
                // 这些厂商机型上，带有以下标记的消息不在这里通知
                if (message != null && (message.isVendorPushed() || message.isVendorNotified())) {
                    break;
                }
                // fall through
            default: {
                Context context = HiApplication.context;
                if (context != null && message != null) {
                    long gid = message.getGroupId();
                    long friendId = message.getOppositeUid();
                    final int msgType = message.getMsgType();
                    String displayName = "";
                    String contactName = "";
                    Contact2 contact2 = null;
                    // Type 7 uses public accounts, types 2 and 6 use groups, and every other type
                    // uses contacts. In each branch a suppressed id returns without notifying.
                    switch (msgType) {
                        default:
                            if (!MessageBox.getInstance().isSuppressed(friendId, msgType)) {
                                //如果是接收红包，需要弹出"你"
                                if (message.isInbound() && message.isLuckyMoneyMessage()) {
                                    contactName = HiApplication.context.getResources().getString(R.string.display_name_prefix_you);
                                } else if (friendId > 0) {
                                    contact2 = ContactManager3.getInstance().getContact(friendId);
                                    if (contact2 != null) {
                                        contactName = contact2.getShowName();
                                        message.setExtraDisplay(contact2.getAvatarUrl());
                                    } else {
                                        contactName = message.getDisplayName();
                                    }
                                } else {
                                    contactName = message.getDisplayName();
                                }
                            } else {
                                return;
                            }
                            break;
                        case 2:
                        case 6:
                            if (!MessageBox.getInstance().isSuppressed(gid, msgType)) {
                                Group group = GroupLogic.getInstance().getGroup(gid);
                                if (group != null) {
                                    //普通群 而且 此消息不是群播消息  则不通知
                                    if (group.scheme == 1 || message.isGroupAt()) {
                                        displayName = group.getDisplayName();
                                        message.setExtraDisplay(group.getAvatarUrl());
                                    } else {
                                        return;
                                    }
                                } else {
                                    Resources res = context.getResources();
                                    displayName = res.getString(R.string.group);
                                }

                                // The sender's in-group name is looked up only when both ids are
                                // positive. Otherwise, or when no contact is found, the message's
                                // own display name is used.
                                if (gid > 0 && friendId > 0) {
                                    Contact2 c2 = ContactManager3.getInstance().getGroupContact(message.getOppositeUid(), message.getGroupId());
                                    if (c2 != null) {
                                        contactName = c2.getNameInGroup();
                                    } else {
                                        contactName = message.getDisplayName();
                                    }
                                } else {
                                    contactName = message.getDisplayName();
                                }
                            } else {
                                return;
                            }
                            break;
                        case 7:
                            if (!MessageBox.getInstance().isSuppressed(friendId, msgType)) {
                                if (friendId > 0) {
                                    PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(friendId);
                                    if (account != null) {
                                        contactName = account.getAccountName();
                                        message.setExtraDisplay(account.getAvatarUrl());
                                    } else {
                                        contactName = message.getDisplayName();
                                    }
                                } else {
                                    contactName = message.getDisplayName();
                                }
                            } else {
                                return;
                            }
                            break;
                    }
                    // Null names from the lookups become empty strings before they are passed on.
                    if (displayName == null) {
                        displayName = "";
                    }
                    if (contactName == null) {
                        contactName = "";
                    }

                    boolean isWatched = false;
                    boolean isRead = false;
                    boolean isFollowMe = false;
                    // The unread count stays 1 on the four makers in the first branch below, since
                    // only the other branch reads it.
                    int unread = 1;
                    // Huawei, Oppo, Vivo and Meizu take the flags from the message itself, and
                    // type 7 there sets neither @ nor receipt. Xiaomi and all other makers read
                    // them from the stored conversation instead.
                    switch (android.os.Build.MANUFACTURER.toLowerCase()) {
                        case "huawei":
                        case "oppo":
                        case "vivo":
                        case "meizu":
                            switch (msgType) {
                                case 2:
                                case 6:
                                    isWatched = message.isGroupAt();
                                    isRead = message.isReceiptMessage();
                                    break;
                                case 7:
                                    break;
                                default:
                                    isRead = message.isReceiptMessage();
                                    break;
                            }
                            isFollowMe = FollowManager.getInstance().isFollowMessage(message);
                            break;
                        case "xiaomi":
                        default:
                            // The holder starts with a fresh Conversation. So when the manager is
                            // null or the query throws, the values read below come from that empty
                            // object.
                            ConversationHolder holder = new ConversationHolder(new Conversation());
                            ConversationManager conversationManager = ConversationManager.getInstance();
                            if (conversationManager != null) {
                                switch (msgType) {
                                    case 2:
                                    case 6:
                                        try {
                                            // Group and topic conversations are looked up by group
                                            // id; all others by friendId in the default case.
                                            conversationManager.queryConversation(gid, msgType,
                                                    new String[]{"msg_groupat_unread",
                                                            "msg_receipt_unread",
                                                            "is_follow_me",
                                                            "unread_count"}, holder);
                                        } catch (Exception e) {
                                            LogUtil.e("MessageChatNotifier",
                                                    "showNotification:getConversation Exception. " + gid + "|" + msgType, e);
                                        }
                                        isWatched = holder.getValue().getMsgGroupAtUnreadCount() > 0;
                                        isRead = holder.getValue().getMsgReceiptUnreadCount() > 0;
                                        isFollowMe = holder.getValue().isFollowMe();
                                        break;
                                    default:
                                        try {
                                            conversationManager.queryConversation(friendId, msgType,
                                                    new String[]{"msg_receipt_unread",
                                                            "is_follow_me",
                                                            "unread_count"}, holder);
                                        } catch (Exception e) {
                                            LogUtil.e("MessageChatNotifier",
                                                    "showNotification:getConversation Exception. " + friendId + "|" + msgType, e);
                                        }
                                        isRead = holder.getValue().getMsgReceiptUnreadCount() > 0;
                                        isFollowMe = holder.getValue().isFollowMe();
                                        break;
                                }
                            }
                            // The stored count is used when positive and 1 otherwise. For example,
                            // 0 gives 1 and 5 gives 5.
                            unread = (holder.getValue().getUnreadCount() > 0) ? holder.getValue().getUnreadCount() : 1;
                            break;
                    }

                    notifyUser(unread, isRead, isWatched, friendId, gid, displayName, contactName,
                            message, isFollowMe);
                }
                break;
            }
        }

    }

    /**
     * Returns an empty string, after logging, when the display text is empty. Otherwise it starts
     * from getDisplayMsg. Exact matches of the display text against the localized cloud-file,
     * picture, audio and forwarded-audio labels replace it with a fixed sentence. Failing those,
     * code 49 (lucky money), a shared vCard image and code 47 (email) get their own texts.
     */
    public static String getDisplayText(ChatMessage message) {
        String content = "";
        if (TextUtils.isEmpty(message.getDisplayText())) {
            LogUtil.e("MessageChatNotifier", "display msg is empty when showNotification.");
        } else {
            content = message.getDisplayMsg();
            final String cloudFile = HiApplication.context.getResources().getString(R.string.cloudfile_label);
            final String picture = HiApplication.context.getResources().getString(R.string.picture_label);
            final String audio = HiApplication.context.getResources().getString(R.string.audio_label);
            final String forwardAudio = HiApplication.context.getResources().getString(R.string.forward_audio_label);
            if (message.getDisplayText().equals(cloudFile)) {
                content = HiApplication.context.getResources().getString(R.string.send_to_u_a_cloud_file);
            } else if (message.getDisplayText().equals(picture)) {
                content = HiApplication.context.getResources().getString(R.string.send_to_u_a_picture);
            } else if (message.getDisplayText().equals(audio)) {
                content = HiApplication.context.getResources().getString(R.string.send_to_u_a_voice);
            } else if (message.getDisplayText().equals(forwardAudio)) {
                content = HiApplication.context.getResources().getString(R.string.forward_hd_voice_apns);
            } else if (message.getMsgCode() == 49) {
                ExtraItem extra = null;
                // The body is parsed only when non-empty. With no parsed extra, the text is just
                // the lucky-money label without a message.
                if (!TextUtils.isEmpty(message.getMsgBody())) {
                    extra = ExtraItem.parse(message.getMsgBody());
                }
                if (extra != null) {
                    content = extra.isLikeLuckyMoney() ? HiApplication.context.getResources().getString(R.string.like_lucky_money_conv) + extra.message
                            : HiApplication.context.getResources().getString(R.string.lucky_money_conv) + extra.message;
                } else {
                    content = HiApplication.context.getResources().getString(R.string.lucky_money_conv);
                }
            } else if (message.isShareImage()) {
                //名片分享
                ShareContent sc = ShareContent.parse(message.getMsgBody());
                // A shared image that is not a vCard keeps the display message.
                if (sc != null && sc.isVCard()) {
                    content = HiApplication.context.getResources().getString(R.string.vcard_share_in_1);
                }
            } else if (message.getMsgCode() == 47) {
                // A null from the email helper keeps the display message.
                String str = EmailMsgNotify.getNotifyContent(message.getMsgBody(), true);
                if (str != null) {
                    content = str;
                }
            }
            // Any HTML in the result is reduced to plain text, e.g. "a &amp; <b>b</b>" becomes "a
            // & b".
            content = Html.fromHtml(content).toString();
        }
        return content;
    }

    private void notifyUser(int unread, boolean isBeingRead, boolean isWatched,
                            long friendId, long gid, String sname, String name,
                            ChatMessage message, boolean isFollowMe) {
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getCurrentDevice();
        // 在线时，开启了在线推送，或没有设备信息/设备状态为3，才展示通知
        if (HiApplication.isOnline() && SettingLogic.getInstance().getOnlinePushSwitch() == UserSetDeviceCommand.OnlinePushSwitch.ONLINE_PUSH_OPEN
                || HiApplication.isOnline() && (deviceInfo == null || deviceInfo.status == 3)) {
            LogUtil.d("MessageChatNotifier", "MultiPeer::not multipeer, show notification and sound");
            //消息通知
            LogUtil.d("MessageChatNotifier", "contact num <=1");
            MessageBox.getInstance().showNotification(isBeingRead, isWatched,
                    friendId, gid,
                    sname,
                    name, unread,
                    isFollowMe, message);

            // set badge.
            LogUtil.i("HiBadge", "setBadgeNum from NotificationLogic");
            int num = 0;
            // Xiaomi's badge gets this conversation's unread count; other makers get the total
            // across all sessions.
            if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                num = unread;
            } else {
                num = ChatSessionManager.getInstance().getUnreadTotal();
            }
            BadgeManager.getInstance().setBadgeNum(HiApplication.context, num);
        }
    }

}

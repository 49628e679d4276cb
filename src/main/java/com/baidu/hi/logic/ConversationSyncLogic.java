package com.baidu.hi.logic;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.db.TopicMessageDBUtil;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;

import java.util.List;

/**
 * Turns timestamp syncs, received, sent and system messages into conversation rows. Each write
 * goes through a ConversationHolder whose marked fields make up the update, and the list is told
 * to reload through UI event 53. The chat methods that write are synchronized on the single
 * instance, so they never interleave.
 */
public class ConversationSyncLogic {

    /**
     * volatile lets threads that read this outside the lock see a fully built instance.
     */
    private volatile static ConversationSyncLogic instance;

    private ConversationSyncLogic() {
    }

    public static ConversationSyncLogic getInstance() {
        if (instance == null) {
            synchronized (ConversationSyncLogic.class) {
                if (instance == null) {
                    instance = new ConversationSyncLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 时间戳同步的消息处理方式
     *
     * @param imId    聊天对象ID
     * @param type    聊天对象类型
     * @param baseTag first消息ID
     */
    public synchronized void processTimestampSync(long imId, int type, long baseTag) {
        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync start ..." + imId + " | " + type);

        // Zero for any argument ends the call with no write and no event.
        if (imId == 0 || type == 0 || baseTag == 0) {
            return;
        }

        ConversationHolder holder = null;
        // Only types 1 and 4 are handled; any other type writes nothing and sends no event.
        switch (type) {
        case 1:
        case 4:
            holder = new ConversationHolder(new Conversation());
            ConversationManager.getInstance().queryConversation(imId, type, new String[] {"_id", "msg_key_one",
                    "effective"}, holder);

            // 时间戳同步在本地数据库没有找到conv时，需要新建conv。
            if (holder.getValue().getId() == -1) {
                // Id -1 means no row was found. The marked imId, type and sent status go into the
                // update together with the fields marked below.
                Conversation conv = holder.getValue();
                conv.setOppositeUid(imId);
                conv.setType(type);
                conv.setSendOrReceiveStatus(1);
                holder.markImId().markType().markSentStatus();
            }
            break;

        default:
            break;
        }

        if (holder != null) {
            long baseMsgId = holder.getValue().getMsgKeyOne();
            // msgKeyOne only moves forward. A stored 100 with baseTag 150 becomes 150. A baseTag
            // of 90 leaves the key and only sets a non-effective row effective.
            if (baseMsgId < baseTag) {
                Conversation conv = holder.getValue();
                conv.setEffective(true);
                conv.setMsgKeyOne(baseTag);
                holder.markEffective().markMsgKeyOne();
                LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync new msgKeyOne.");
            } else if (!holder.getValue().isEffective()) {
                holder.getValue().setEffective(true);
                holder.markEffective();
                LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync set as effective.");
            } else {
                LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync old msgKeyOne."
                        + holder.getValue().getMsgKeyOne() + " " + baseTag);
                // Dropping the holder skips both the database write and event 53 when nothing
                // changed.
                holder = null;
            }
        } else {
            LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync no contact.");
        }

        // 为了避免都没有变化的时候更新，引入holder
        if (holder != null) {
            ConversationManager.getInstance().update(holder);

            //此处需要通知conversation-异步更新
            UIEvent.getInstance().sendEvent(53);
        }
        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processTimestampSync end.");
    }

    /**
     * 处理普通消息的方式
     *
     * @param msgList ChatMessage集合
     */
    public synchronized void processReceiveMessageSync(List<ChatMessage> msgList) {
        // A null or empty list returns without event 53. A non-empty list sends it even if every
        // message is skipped.
        if (msgList == null || msgList.size() == 0) {
            return;
        }

        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processReceiveMessageSync: " + msgList.size());

        ConversationHolder holder = null;
        int updateCount = 0;
        for (ChatMessage msg : msgList) {
            LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processReceiveMessageSync ---> msg: " + msg.toString());

            if (msg.getMsgCode() == 74) {
                continue;
            }

            // 第一次处理：检验数据
            if (!isValidMessage(msg)) {
                continue;
            }

            // 只处理指定子类型的消息
            if (msg.getSubType() != 0 && msg.getSubType() != 7
                    && msg.getSubType() != 8
                    && msg.getSubType() != 70) {
                continue;
            }

            // 第二次处理：取出最新消息
            ChatMessage chatMessage = fetchMatchingMessage(msg);
            if (chatMessage == null) {
                continue;
            }

            // 第三次处理：创建Conv
            holder = createConversation(chatMessage);

            // 第四次处理：日志输出
            if (holder.getValue().getId() > -1) {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processReceiveMessageSync ---> old conv: "
                        + holder.getValue().getId());
            } else {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processReceiveMessageSync ---> old conv null.");
            }

            // 第五次处理：更新Conv
            fillConversation(holder, chatMessage);

            // 第五次处理：共同填充
            switch (chatMessage.getMsgType()) {
            case 2:
            case 6:
                Group group = GroupLogic.getInstance().getGroupCache(chatMessage.getGroupId());
                // Groups with scheme 5 are counted so the conversation list is reloaded once after
                // the loop instead of once per message.
                if (group != null && group.scheme == 5) {
                    updateCount++;
                }

                fillConversationObject(holder, chatMessage.getGroupId(), chatMessage.getMsgType());
                break;

            default:
                fillConversationObject(holder, chatMessage.getOppositeUid(), chatMessage.getMsgType());
                break;
            }

            // 为聊天关注功能而增加
            if (FollowManager.getInstance().isFollowMessage(chatMessage)) {
                // Ids are kept as a flat comma-separated list of baseMsgId,msgId2 pairs. For
                // example, "10,20" plus a message with 30 and 40 becomes "10,20,30,40".
                String receiptUnread = holder.getValue().getFollowMsgIds();
                String oldReceiptUnread = "";
                if (!TextUtils.isEmpty(receiptUnread)) {
                    oldReceiptUnread += receiptUnread + ",";
                }
                oldReceiptUnread += String.valueOf(chatMessage.getBaseMessageId()) + "," + String.valueOf(chatMessage.getsMsgId2());
                holder.getValue().setFollowMsgIds(oldReceiptUnread);
                holder.getValue().setHasFollowMsg(true);
                holder.markFollowMsgIds().markHasFollowMsg();
            }
            
            // 异步更新Conversation
            ConversationManager.getInstance().update(holder);

            // 新会话的第一条未读消息，设置已读位置
            if (msg.getMsgType() != 7 && !msg.isDeleted() && !msg.isHidden() && !msg.isNeedsSync()
                    && !msg.isLocked()) {
                // Only an existing row whose unread count is exactly 1 after filling gets a read
                // position here.
                if (holder.getValue().getId() > -1 && holder.getValue().getUnreadCount() == 1) {
                    int chatType = msg.getMsgType();
                    long chatImId = 0;
                    switch (chatType) {
                    case 2:
                    case 6:
                        chatImId = msg.getGroupId();
                        break;

                    default:
                        chatImId = msg.getOppositeUid();
                        break;
                    }

                    // A read position already recorded is left in place; only a value of 0 or less
                    // is replaced.
                    if (MessageReadManager.getInstance().getReadMessageId(chatImId, chatType) <= 0) {
                        // The position is set one before this message so it shows as the first
                        // unread one. Ids 1000 and 2000 store 999 and 1999. An id of 1 yields 0
                        // and is skipped by the check below.
                        long baseMsgId = msg.getBaseMessageId() - 1;
                        long msgId2 = msg.getsMsgId2() - 1;
                        LogUtil.i("SyncConversationLogic", "UnreadMsgLocation::setReadMessageId FOR NEW CONVERSATION: "
                                + chatImId + " type: " + chatType + " msgID2|sBaseMsgID " + msgId2 + "|" + baseMsgId);
                        if (baseMsgId > 0 && msgId2 > 0) {
                            MessageReadManager.getInstance().setReadMessageId(-1l, chatImId, chatType, msgId2, baseMsgId);
                        }
                    }
                }
            }

            // 检查群信息
            if (chatMessage.getMsgType() == 6 || chatMessage.getMsgType() == 2) {
                // Passes baseMsgId >> 20, which drops the low 20 bits. An id built as t << 20, as
                // processSysMessage does, gives back t, e.g. 5242880 >> 20 = 5.
                GroupLogic.getInstance().updateLastActiveTime(chatMessage.getGroupId(), chatMessage.getBaseMessageId() >> 20, false);
            }

        }

        if (updateCount > 0) {
            //群升级了，重拉会话列表
            ConversationLogic.getInstance().refreshConversation(null);
        }

        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processReceiveMessageSync end.");
        //此处需要通知conversation-异步更新
        UIEvent.getInstance().sendEvent(53);
    }

    /**
     * 处理发送消息的方式 单条处理即可
     *
     * @param msg 发送的消息
     */
    public synchronized void processSendMessageSync(ChatMessage msg) {
        // msg must not be null, since it is dereferenced here before validation.
        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processSendMessageSync ---> msg: " + msg.toString());

        // 第一次处理：检验数据
        if (!isValidMessage(msg)) {
            // An invalid message returns without event 53, while a chat with no stored message
            // still sends it.
            return;
        }

        // 第二次处理：获取需要的ChatMessage
        ChatMessage chatMessage = fetchMatchingMessage(msg);
        if (chatMessage != null) {
            // 第三次处理：创建Conv
            ConversationHolder holder = createConversation(chatMessage);

            if (holder.getValue().getId() > -1) {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processSendMessageSync ---> old conv: "
                        + holder.getValue().getId());
            } else {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processSendMessageSync ---> old conv null.");
            }

            // 第四次处理：更新CONV这些值
            chatMessage.setOwnMessage(true);
            fillConversation(holder, chatMessage);

            int msgCode = chatMessage.getMsgCode();
            ShareMessage shareMsg = chatMessage.getShareMessage();
            // For share codes 27 to 29 without a share object, the body is parsed so a vCard can
            // get its own text.
            if (msgCode == 28 || msgCode == 27
                    || msgCode == 29) {
                if (shareMsg == null) {
                    shareMsg = ShareContent.parse(chatMessage.getMsgBody());
                }
            }

            if (shareMsg instanceof ShareContent) {
                if (((ShareContent) shareMsg).isVCard()) {
                    if (HiApplication.context != null) {
                        String vcard = HiApplication.context.getResources().getString(R.string.vcard_share_out);
                        holder.getValue().setMsgBody(String.format(vcard, chatMessage.getDisplayMsg()));
                    } else {
                        // Fixed fallback text, used when no application context is available to
                        // load the string resource.
                        holder.getValue().setMsgBody("[\u540d\u7247]");
                    }
                }
            }

            // A share card's raw body takes precedence over the vCard text above.
            if (chatMessage.isShareCard()) {
                holder.getValue().setMsgBody(chatMessage.getMsgBody());
            }

            // Marked in every case, so the body set by fillConversation or by either override
            // above is written.
            holder.markMsgBody();

            // 第五次处理：共同填充
            switch (chatMessage.getMsgType()) {
            case 2:
            case 6:
                fillConversationObject(holder, chatMessage.getGroupId(), chatMessage.getMsgType());
                break;
            default:
                fillConversationObject(holder, chatMessage.getOppositeUid(), chatMessage.getMsgType());
                break;
            }

            ConversationManager.getInstance().update(holder);
            // Scheme is set by fillConversationObject only for groups whose info is already
            // stored.
            if (holder.getValue().getScheme() == 1) {
                ConversationLogic.getInstance().refreshConversation(holder);
            }

            // 检查群信息
            if (chatMessage.getMsgType() == 6 || chatMessage.getMsgType() == 2) {
                GroupLogic.getInstance().updateLastActiveTime(chatMessage.getGroupId(), chatMessage.getBaseMessageId() >> 20, false);
            }
        }

        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processSendMessageSync end.");
        //此处需要通知conversation-异步更新
        UIEvent.getInstance().sendEvent(53);
    }

    /**
     * 根据时间戳刷新会话列表
     *
     * @param imId    聊天对象ID
     * @param type    聊天对象类型
     * @param baseTag 同步数据集对象的标记
     */
    public synchronized void processRefreshConversationSync(long imId, int type, long baseTag) {
        // Only imId is checked; type and baseTag are passed on as given.
        if (imId == 0) {
            LogUtil.e("SyncConversationLogic", "MsgToConvOpt::processRefreshConversationSync IMID IS 0.");
            return;
        }

        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processRefreshConversationSync start ..." + imId + " | "
                + type);

        // fillConversation runs on a blank Conversation before the query. The query loads only
        // _id, so the filled fields are kept, but the unread count computed there does not start
        // from the stored row.
        ConversationHolder holder = new ConversationHolder(new Conversation());
        ChatMessage chatMessage = getLatestMessage(imId, type);
        //刷新现有会话更新原有的消息
        if (chatMessage != null) {
            fillConversation(holder, chatMessage);

            if (chatMessage.isShareCard()) {
                holder.getValue().setMsgBody(chatMessage.getMsgBody());
                holder.markMsgBody();
            }

            ConversationManager.getInstance().queryConversation(imId, type, new String[]{"_id"}, holder);

            if (holder.getValue().getId() > -1) {
                // 已有会话不更新未读数字段
                holder.getContentValues().remove("unread_count");
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processRefreshConversationSync ---> old conv: "
                        + holder.getValue().getId());
            } else {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processRefreshConversationSync ---> old conv null.");
            }

            switch (type) {
            case 2:
            case 6:
                fillConversationObject(holder, imId, type);
                if (holder.getValue().getScheme() == 1) {
                    ConversationLogic.getInstance().refreshConversation(holder);
                }
                break;
            default:
                fillConversationObject(holder, imId, type);
                break;
            }

            LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processRefreshConversationSync end "
                    + holder.getContentValues().toString());
            ConversationManager.getInstance().update(holder);

            //此处需要通知conversation-异步更新
            UIEvent.getInstance().sendEvent(53);
        } else {
            //没有获取到可用的msg则删除当前会话
            ConversationManager.getInstance().delete(imId, type, baseTag);

            //此处需要通知conversation-异步更新
            if (baseTag > 0) {
                // The delete above runs regardless; the event goes out only for a positive
                // baseTag.
                UIEvent.getInstance().sendEvent(53);
            }
        }

    }

    /**
     * 创建或者取得初始化后的Conv对象
     *
     * @param msg 发送的消息
     */
    private ConversationHolder createConversation(ChatMessage msg) {
        // Types 2 and 6 are keyed by group id and all others by the opposite user id.
        // fetchMatchingMessage and isValidMessage use the same rule.
        ConversationHolder holder = new ConversationHolder(new Conversation());
        long oppositeUid = 0;
        int type = msg.getMsgType();
        switch (type) {
        case 2:
        case 6:
            oppositeUid = msg.getGroupId();
            break;
        default:
            oppositeUid = msg.getOppositeUid();
            break;
        }

        loadConversation(holder, oppositeUid, type);

        return holder;
    }

    /**
     * 从数据库中加载Conv对象
     *
     * @param holder 会话占位
     * @param imId   聊天对象ID
     * @param type   聊天对象类型
     */
    private void loadConversation(ConversationHolder holder, long imId, int type) {
        // Only the id, the unread counters, the id lists and msgKeyOne are loaded, because
        // fillConversation builds on these. Every other field is taken from the message.
        ConversationManager.getInstance().queryConversation(imId, type, new String[] {"_id", "msg_receipt_unread",
                "msg_receipt_unread_ids", "msg_groupat_unread", "msg_groupat_unread_ids",
                "unread_count", "follow_msg_ids", "msg_key_one"}, holder);
    }

    /**
     * 取得根据类型处理过的最新消息
     *
     * @param msg 发送的消息
     */
    private ChatMessage fetchMatchingMessage(ChatMessage msg) {
        ChatMessage chatMessage;
        int chatType = msg.getMsgType();
        switch (chatType) {
        case 2:
        case 6:
            chatMessage = getLatestMessage(msg.getGroupId(), chatType);
            break;
        default:
            chatMessage = getLatestMessage(msg.getOppositeUid(), chatType);
            break;
        }

        // fillConversation reads the display name, unread flag, count, read state and group-at
        // flag from the message it gets. They are copied from the incoming message onto the stored
        // one for that reason.
        if (chatMessage != null) {
            chatMessage.setDisplayName(msg.getDisplayName());
            chatMessage.setHasUnreadCount(msg.hasUnreadCountFlag());
            chatMessage.setUnreadCount(msg.getUnreadCount());
            chatMessage.setReadOrNot(msg.isReadOrNot());
            chatMessage.setGroupAt(msg.isGroupAt());
        }

        return chatMessage;
    }

    /**
     * 根据聊天类型，取其imid的最新消息
     *
     * @param imid       聊天对象ID
     * @param charttype  聊天对象类型
     * @return ChatMessage 当前的最新消息
     */
    public ChatMessage getLatestMessage(long imid, int charttype) {
        // Each source returns a list whose first entry is taken as the newest, and null or empty
        // gives null. Type 6 reads visible topic messages by group and ignores the type.
        ChatMessage chatMessage = null;
        List<ChatMessage> messageList;
        switch (charttype) {
        case 2:
            messageList = GroupMessageDBUtil.getInstance().findNewestMessage(imid, charttype);
            if (messageList != null && messageList.size() > 0) {
                chatMessage = messageList.get(0);
                messageList.clear();
            }
            break;
        case 6:
            messageList = TopicMessageDBUtil.getInstance().findVisibleByGroup(imid);
            if (messageList != null && messageList.size() > 0) {
                chatMessage = messageList.get(0);
                messageList.clear();
            }
            break;
        default:
            messageList = MessageDBUtil.forCurrentUser().listLatestByUser(imid, charttype);
            if (messageList != null && messageList.size() > 0) {
                chatMessage = messageList.get(0);
                messageList.clear();
            }
            break;
        }

        return chatMessage;
    }

    /**
     * 把消息内容填充到会话
     *
     * @param holder 会话内容
     * @param msg    消息内容
     */
    private void fillConversation(ConversationHolder holder, ChatMessage msg) {
        int msgCode = msg.getMsgCode();
        // 自己发出的消息标记为自己的消息
        switch (msg.getMsgType()) {
        case 2:
            if (msg.getOppositeUid() == AccountManager.getInstance().getCurrentImid()) {
                msg.setOwnMessage(true);
            } else {
                msg.setOwnMessage(false);
            }
            break;
        case 6:
            if (msg.getSubType() == 2 || msg.getSubType() == 23) {
                msg.setOwnMessage(false);
            } else {
                if (msg.getOppositeUid() == AccountManager.getInstance().getCurrentImid()) {
                    msg.setOwnMessage(true);
                } else {
                    msg.setOwnMessage(false);
                }
            }
            break;

        default:
            break;
        }

        // 设置会话的发送状态
        if (msg.getMsgCode() != 43 && msg.getMsgCode() != 71) {
            if (msg.isInbound()) {
                holder.getValue().setSendOrReceiveStatus(msg.getSentStatus());
            } else if (msgCode != 9 && msgCode != 7) {
                holder.getValue().setSendOrReceiveStatus(-1);
            } else {
                if (msg.getAudioObject() != null && msg.getAudioObject().isRead) {
                    holder.getValue().setSendOrReceiveStatus(-1);
                } else {
                    holder.getValue().setSendOrReceiveStatus(-2);
                }
            }
        } else if (msg.isInbound()) {
            holder.getValue().setSendOrReceiveStatus(9);
        } else {
            holder.getValue().setSendOrReceiveStatus(-3);
        }

        holder.markSentStatus();

        // 置会话为有效
        holder.getValue().setEffective(true);
        holder.markEffective();

        String msgBody;
        // Codes 39 to 41 store the raw body with a "30-" prefix. Codes 48 and 57 are checked
        // afterwards and always store the raw body.
        if (msgCode != 39 && msgCode != 40
                && msgCode != 41) {
            msgBody = msg.getDisplayText();
        } else {
            msgBody = "30-" + msg.getMsgBody();
        }

        if (msgCode == 48 || msgCode == 57) {
            msgBody = msg.getMsgBody();
        }
        holder.getValue().setMsgBody(msgBody);
        holder.markMsgBody();

        // 共同填充
        holder.getValue().setOppositeUid(msg.getOppositeUid());
        holder.markImId();

        holder.getValue().setOppositeDisplayName(msg.getDisplayName());
        holder.markDisplayName();

        holder.getValue().setGid(msg.getGroupId());
        holder.markGid();

        holder.getValue().setSubType(msg.getSubType());
        holder.markSubType();

        holder.getValue().setMsgCode(msgCode);
        holder.markMsgCode();

        holder.getValue().setType(msg.getMsgType());
        holder.markType();

        // 特定会话只在消息更新时才更新基线时间戳
        if (holder.getValue().getOppositeUid() != 2248282820L) {
            holder.getValue().setMsgKeyOne(msg.getBaseMessageId());
        } else {
            if (msg.getBaseMessageId() > holder.getValue().getMsgKeyOne()) {
                holder.getValue().setMsgKeyOne(msg.getBaseMessageId());
            }
        }
        holder.markMsgKeyOne();

        holder.getValue().setsMsgId2(msg.getsMsgId2());
        holder.markMsgId2();

        // Chat cards add one to the receipt counter and append their id pair to the list. Group-at
        // counting applies only when the message is not a chat card and not inbound.
        if (msg.isChatCard()) {
            // 更新Unread
            int chatFriendUnread = holder.getValue().getMsgReceiptUnreadCount() + 1;
            holder.getValue().setMsgReceiptUnreadCount(chatFriendUnread);
            holder.markReceiptUnread();
            // 更新ReceiptUnreadIds
            String oldReceiptUnread = holder.getValue().getReceiptUnreadIds();
            String newReceiptUnread;
            if (!TextUtils.isEmpty(oldReceiptUnread)) {
                newReceiptUnread = oldReceiptUnread + "," + String.valueOf(msg.getBaseMessageId()) + ","
                        + String.valueOf(msg.getsMsgId2());
            } else {
                newReceiptUnread = String.valueOf(msg.getBaseMessageId()) + "," + String.valueOf(msg.getsMsgId2());
            }
            holder.getValue().setReceiptUnreadIds(newReceiptUnread);
            holder.markReceiptUnreadIds();
            LogUtil.i("SyncConversationLogic", "RECEIPT::processMessageToConversation:: receiptUnreadIds->"
                    + newReceiptUnread);
        } else if (msg.isGroupAt() && !msg.isInbound()) {
            // 更新AT Unread
            int groupAtUnread = holder.getValue().getMsgGroupAtUnreadCount();
            groupAtUnread++;
            holder.getValue().setMsgGroupAtUnreadCount(groupAtUnread);
            holder.markGroupAtUnread();
            // 更新GroupAtIds
            String oldGroupAtUnList = holder.getValue().getGroupAtUnreadIds();
            String newGroupAtUnList;
            if (!TextUtils.isEmpty(oldGroupAtUnList)) {
                newGroupAtUnList = oldGroupAtUnList + "," + String.valueOf(msg.getBaseMessageId()) + ","
                        + String.valueOf(msg.getsMsgId2());
            } else {
                newGroupAtUnList = String.valueOf(msg.getBaseMessageId()) + "," + String.valueOf(msg.getsMsgId2());
            }
            holder.getValue().setGroupAtUnreadIds(newGroupAtUnList);
            holder.markGroupAtUnreadIds();
            LogUtil.i("SyncConversationLogic", "RECEIPT::processMessageToConversation:: groupAtUnreadIds->"
                    + newGroupAtUnList);
        }

        // An explicit unread flag replaces the count. Otherwise an unread message adds one to the
        // loaded count.
        switch (msg.getMsgType()) {
        case 2:
        case 6:
            // 显式处理unread count
            if (msg.hasUnreadCountFlag()) {
                holder.getValue().setUnreadCount(msg.getUnreadCount());
            } else if (!msg.isReadOrNot()) {
                int unreadCount = holder.getValue().getUnreadCount();
                unreadCount = unreadCount + 1;
                holder.getValue().setUnreadCount(unreadCount);
            }
            break;
        // Public accounts count a message only if its baseMsgId is above the account's last read
        // id: 600 over 500 adds one, 400 does not. With no cached account, every positive id
        // counts.
        case 7:
            if (msg.hasUnreadCountFlag()) {
                holder.getValue().setUnreadCount(msg.getUnreadCount());
            } else if (!msg.isReadOrNot()) {
                int unreadCount = holder.getValue().getUnreadCount();
                PublicAccount publicAccount = PublicAccountLogic.getInstance().getPublicAccount(msg.getOppositeUid());
                long flag = 0;
                if (publicAccount != null) {
                    flag = publicAccount.getLastReadMsgId();
                }
                if (msg.getBaseMessageId() > flag) {
                    unreadCount = unreadCount + 1;
                }
                holder.getValue().setUnreadCount(unreadCount);
            }
            break;
        default:
            if (msg.hasUnreadCountFlag()) {
                holder.getValue().setUnreadCount(msg.getUnreadCount());
            } else if (!msg.isReadOrNot()) {
                int unreadCount = holder.getValue().getUnreadCount();
                unreadCount = unreadCount + 1;
                holder.getValue().setUnreadCount(unreadCount);
            }
            break;
        }
        // Marked even when unchanged, so the loaded count is written back.
        holder.markUnreadCount();

        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processMessageToConversation conv 01: "
                + holder.getValue().getMsgBody() + " | " + holder.getValue().getId() + " | "
                + holder.getValue().getUnreadCount());
    }

    /**
     * 把聊天对象（群组、好友或公众号）的信息填充到会话
     *
     * @param holder    会话内容
     * @param imId      聊天对象ID
     * @param charttype 聊天对象类型
     */
    private void fillConversationObject(ConversationHolder holder, long imId, int charttype) {
        switch (charttype) {
        case 2:
        case 6:
            Group group = GroupLogic.getInstance().getGroup(imId);
            // 如果群组信息已经入库，则直接使用。
            if (group != null && group.timestamp > 0) {
                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::group info->" + group.toString());
                holder.getValue().setHeadMd5(group.head);
                holder.getValue().setGroupName(group.getDisplayName());
                holder.getValue().setScheme(group.scheme);
                holder.markHead().markGroupName().markScheme();
            } else {
                // 增加一个默认名称“群组”
                String groupString = HiApplication.context.getResources().getString(R.string.group);
                holder.getValue().setGroupName(groupString);
                holder.markGroupName();

                // 去取远程数据
                GroupLogic.getInstance().requestGroupInfo("SyncConversationLogic::processObjToConversation", imId);

                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::Get Group From Remote");
            }
            break;
        default:
            Contact contact;
            if (charttype == 7) {
                contact = PublicAccountLogic.getInstance().getPublicAccount(imId);
            } else {
                contact = ContactManager3.getInstance().getContact(imId);
            }

            if (contact != null) {
                holder.getValue().setHeadMd5(contact.getHead());
                // An empty nickname keeps the display name taken from the message.
                if (!TextUtils.isEmpty(contact.getNickname())) {
                    holder.getValue().setOppositeDisplayName(contact.getNickname());
                    holder.markDisplayName();
                }

                holder.getValue().setStatus(contact.getStatus());

                holder.markHead().markStatus();
            } else {
                // An unknown contact gets status 1, its head is left unset and it is fetched
                // remotely.
                holder.getValue().setStatus(1);
                holder.markStatus();

                LogUtil.w("SyncConversationLogic", "MsgToConvOpt::Get Friend or Public Account From Remote.");

                if (charttype == 7) {
                    PublicAccountLogic.getInstance().fetchAndStore(new Long[]{imId}, null);
                } else {
                    ContactManager3.getInstance().requestContact(imId);
                }
            }
            break;
        }

        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processObjToConversation conv 02: "
                + holder.getValue().getGroupName() + " | " + holder.getValue().getHeadMd5() + " | "
                + holder.getValue().getMsgBody());
    }

    /**
     * 处理系统的消息
     *
     * @param sysMessage 系统消息
     * @param count      未读数
     * @param isOnline   是否在线
     */
    public void processSysMessage(SysMessage sysMessage, int count, boolean isOnline) {
        if (sysMessage == null) {
            LogUtil.e("SyncConversationLogic", "MsgToConvOpt::SysMessage obj null.");
            return;
        }
        //需要过滤掉type为4的sysMessage
        if(sysMessage.getDisplayType() == 4) {
            LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processSysMessage SysMessage type 4.");
            return;
        }

        // 如果不需要会话，直接返回。
        if (!ChatSessionManager.needsConversation(1)) {
            LogUtil.d("SyncConversationLogic", "MsgToConvOpt::processSysMessage SysMessage not need to conversation.");
            return;
        }

        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processSysMessage: " + sysMessage.toString() + " isOnline: "
                + isOnline);

        ConversationHolder holder = ConversationHolder.newInstance();
        int type = sysMessage.getDisplayType();

        String equalId = VerifyBoxLogic.getInstance().getEqualId(sysMessage);
        long baseMsgId = sysMessage.getBaseMsgId();
        if (baseMsgId == 0) {
            // A missing id is replaced by server time shifted left 20 bits, so shifting right by
            // 20 gives the time back. A time of 1000 gives 1048576000.
            baseMsgId = ServerTimeLogic.getInstance().getServerTime() << 20;
        }
        // The box's one row is imId 1, type 0, as it is looked up below.
        holder.putEqualId(equalId).putImId(1).markType().putDisplayType(type).putSentStatus(1).putUnreadCount(count)
                .putEffective(true).putMsgKeyOne(baseMsgId);
        holder.getValue().setMsgBody(VerifyBoxLogic.getInstance().buildMessageText(sysMessage));
        holder.markMsgBody();

        if (sysMessage.getVerType() == 2) {
            // toAccount must parse as a long; otherwise NumberFormatException ends the call before
            // anything is written.
            holder.putToImId(Long.parseLong(sysMessage.getToAccount()));
        }

        ConversationManager.getInstance().queryConversation(1, 0, new String[]{"_id"}, holder);

        if (holder.getValue().getId() > -1) {
            LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processSysMessage ---> old conv: "
                    + holder.getValue().getId());
        } else {
            LogUtil.w("SyncConversationLogic", "MsgToConvOpt::processSysMessage ---> old conv is null");
        }

        // 更新会话
        ConversationManager.getInstance().update(holder);

        //此处需要通知conversation-异步更新
        UIEvent.getInstance().sendEvent(53);
        LogUtil.i("SyncConversationLogic", "MsgToConvOpt::processSysMessage end.");
    }

    /**
     * 去除旧的的SYS会话
     */
    public boolean clearOldConversation() {
        boolean result = ConversationManager.getInstance().clearOldConversation();

        LogUtil.d("SyncConversationLogic", "MsgToConvOpt::clearOldConversation result: " + result);
        return result;
    }

    /**
     * 检验数据是否有效
     *
     * @param msg 消息
     */
    private boolean isValidMessage(ChatMessage msg) {
        // A zero key id (group id for types 2 and 6, opposite user id otherwise) makes the message
        // invalid.
        long imId = 0;
        switch (msg.getMsgType()) {
        case 2:
            imId = msg.getGroupId();
            break;
        case 6:
            imId = msg.getGroupId();
            break;
        default:
            imId = msg.getOppositeUid();
            break;
        }

        boolean ret = true;
        if (imId == 0) {
            LogUtil.e("SyncConversationLogic", "MsgToConvOpt::isValidated IMID IS 0.");
            ret = false;
        }

        return ret;
    }

    /**
     * 更新会话列表中的内容。
     * @param imId       聊天对象的Id
     * @param type       聊天对象的类型
     * @param sentStatus 草稿内容
     * @param frontStage 草稿是否为回执消息
     * @param msgId      草稿时间
     */
    public void updateConversation(final long imId, final int type, final String sentStatus, final boolean frontStage, final long msgId, boolean runningOnUIThread) {
        // With the flag set, the update runs on the calling thread; otherwise it is queued on
        // TaskExecutor. Event 53 follows the update in both cases.
        if (runningOnUIThread) {
            ConversationManager.getInstance().updateDraft(imId, type, sentStatus, frontStage, msgId);
            UIEvent.getInstance().sendEvent(53);
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    ConversationManager.getInstance().updateDraft(imId, type, sentStatus, frontStage, msgId);
                    UIEvent.getInstance().sendEvent(53);
                }

            });
        }
    }


}

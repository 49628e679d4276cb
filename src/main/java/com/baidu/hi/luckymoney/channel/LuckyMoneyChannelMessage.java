package com.baidu.hi.luckymoney.channel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lucky-money notice of the chat channel (the message body is its JSON): an envelope of
 * senderUid opened by openerUid, told to receiverUid; remainCount envelopes are left. Type 0 is an
 * ordinary envelope, others the "like" kind.
 */
public class LuckyMoneyChannelMessage {

    private String messageBody;
    private int type;
    private String moneyId;
    private long senderUid;
    private long receiverUid;
    private long openerUid;
    private int remainCount;
    private boolean repeat;
    private int chatType;
    private long groupId;
    private long msgKeyOne;

    /** The notice of a message body; an empty notice when the body holds none. */
    public static LuckyMoneyChannelMessage parse(String body) {
        LuckyMoneyChannelMessage message = new LuckyMoneyChannelMessage();
        message.messageBody = body;
        try {
            JSONObject json = new JSONObject(body);
            message.type = json.optInt("type");
            message.moneyId = json.optString("moneyid");
            message.senderUid = json.optLong("sender_uid");
            message.receiverUid = json.optLong("receiver_uid");
            message.openerUid = json.optLong("opener_uid");
            message.remainCount = json.optInt("remain_count");
            message.repeat = json.optInt("repeat") == 1;
            message.chatType = json.optInt("chat_type");
            message.groupId = json.optLong("chat_id");
            message.msgKeyOne = json.optLong("msgkey");
        } catch (JSONException | NullPointerException e) {
            // An unreadable body leaves the notice empty.
        }
        return message;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public int getType() {
        return type;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public long getReceiverUid() {
        return receiverUid;
    }

    public long getOpenerUid() {
        return openerUid;
    }

    public int getRemainCount() {
        return remainCount;
    }

    /** The opener had opened this envelope before. */
    public boolean isRepeat() {
        return repeat;
    }

    public int getChatType() {
        return chatType;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }
}

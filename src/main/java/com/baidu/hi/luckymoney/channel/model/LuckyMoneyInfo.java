package com.baidu.hi.luckymoney.channel.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "like" lucky money paid out (the message body is its JSON): amount in fen from senderUid to
 * receiverUid in a chat.
 */
public class LuckyMoneyInfo {

    private String messageBody;
    private String moneyId;
    private long senderUid;
    private long receiverUid;
    private String receiverName;
    private long amount;
    private int chatType;
    private long groupId;
    private long msgKeyOne;

    /** The payout of a message body; an empty one (amount 0) when the body holds none. */
    public static LuckyMoneyInfo parse(String body) {
        LuckyMoneyInfo info = new LuckyMoneyInfo();
        info.messageBody = body;
        try {
            JSONObject json = new JSONObject(body);
            info.moneyId = json.optString("moneyid");
            info.senderUid = json.optLong("sender_uid");
            info.receiverUid = json.optLong("receiver_uid");
            info.receiverName = json.optString("receiver_name");
            info.amount = json.optLong("amount");
            info.chatType = json.optInt("chat_type");
            info.groupId = json.optLong("chat_id");
            info.msgKeyOne = json.optLong("msgkey");
        } catch (JSONException | NullPointerException e) {
            // An unreadable body leaves the payout empty.
        }
        return info;
    }

    public String getMessageBody() {
        return messageBody;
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

    public String getReceiverName() {
        return receiverName;
    }

    public long getAmount() {
        return amount;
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

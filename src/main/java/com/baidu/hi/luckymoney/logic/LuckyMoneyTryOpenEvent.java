package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

/**
 * An envelope about to be opened: whose it is (sender_uid, sender_name, sender_head), its words
 * (msg), and whether it can still be opened by the user (status 0), is empty (1) or was opened (2).
 */
public class LuckyMoneyTryOpenEvent extends LuckyMoneyEvent {

    public static final Creator<LuckyMoneyTryOpenEvent> CREATOR = new Creator<LuckyMoneyTryOpenEvent>() {
        @Override
        public LuckyMoneyTryOpenEvent createFromParcel(Parcel in) {
            return new LuckyMoneyTryOpenEvent(in);
        }

        @Override
        public LuckyMoneyTryOpenEvent[] newArray(int size) {
            return new LuckyMoneyTryOpenEvent[size];
        }
    };

    public LuckyMoneyTryOpenEvent(JSONObject json) {
        super(json);
    }

    private LuckyMoneyTryOpenEvent(Parcel in) {
        super(in);
    }

    public long getSenderUid() {
        return json.getLongValue("sender_uid");
    }

    public String getSenderName() {
        return json.getString("sender_name");
    }

    public String getSenderHead() {
        return json.getString("sender_head");
    }

    public String getMessage() {
        return json.getString("msg");
    }

    public int getStatus() {
        return json.getIntValue("status");
    }
}

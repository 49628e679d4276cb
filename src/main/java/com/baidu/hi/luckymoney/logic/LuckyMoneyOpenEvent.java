/*
 * Wraps the JSON of an opened envelope and reads each field on demand from the json held by
 * LuckyMoneyEvent, while CREATOR rebuilds the event from a Parcel through the superclass.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

/** An envelope the user opened: what it held (amount in fen) and whose it was. */
public class LuckyMoneyOpenEvent extends LuckyMoneyEvent {

    /**
     * Lets Android rebuild the event from a Parcel; the private Parcel constructor hands the
     * reading to LuckyMoneyEvent.
     */
    public static final Creator<LuckyMoneyOpenEvent> CREATOR = new Creator<LuckyMoneyOpenEvent>() {
        @Override
        public LuckyMoneyOpenEvent createFromParcel(Parcel in) {
            return new LuckyMoneyOpenEvent(in);
        }

        @Override
        public LuckyMoneyOpenEvent[] newArray(int size) {
            return new LuckyMoneyOpenEvent[size];
        }
    };

    public LuckyMoneyOpenEvent(JSONObject json) {
        super(json);
    }

    private LuckyMoneyOpenEvent(Parcel in) {
        super(in);
    }

    public long getAmount() {
        // getLongValue yields 0 when "amount" is absent, so a missing amount reads as 0 fen
        // instead of failing.
        return json.getLongValue("amount");
    }

    public long getSenderUid() {
        // A missing sender_uid likewise reads as 0.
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
}

package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountManager;

import java.util.Locale;

/**
 * The details of an envelope: its sender (uid, head, name), words, and the takers
 * (items: uid, name, head, amount, time); opened_money is what the user took.
 */
public class LuckyMoneyDetailsEvent extends LuckyMoneyEvent {

    public static final Creator<LuckyMoneyDetailsEvent> CREATOR = new Creator<LuckyMoneyDetailsEvent>() {
        @Override
        public LuckyMoneyDetailsEvent createFromParcel(Parcel in) {
            return new LuckyMoneyDetailsEvent(in);
        }

        @Override
        public LuckyMoneyDetailsEvent[] newArray(int size) {
            return new LuckyMoneyDetailsEvent[size];
        }
    };

    public LuckyMoneyDetailsEvent(JSONObject json) {
        super(json);
    }

    private LuckyMoneyDetailsEvent(Parcel in) {
        super(in);
    }

    public long getUid() {
        return json.getLongValue("sender_uid");
    }

    public String getHeaderMd5() {
        return json.getString("sender_head");
    }

    public String getDisplayName() {
        return LuckyMoneyLogic.getInstance().getDisplayName(json.getString("sender_name"), getUid());
    }

    public String getMessage() {
        return json.getString("msg");
    }

    /** What the user took, in yuan with two decimals. */
    public String getOpenedMoney() {
        return String.format(Locale.US, "%.2f", json.getLongValue("opened_money") / 100.0);
    }

    /** Whether the user is among the takers. */
    public boolean isGetterContainerMe() {
        long me = AccountManager.getInstance().getCurrentImid();
        for (Object item : getDetailItems()) {
            if (item instanceof JSONObject && ((JSONObject) item).getLongValue("uid") == me) {
                return true;
            }
        }
        return false;
    }

    /** The takers known so far; more pages are added to this list. */
    public JSONArray getDetailItems() {
        JSONArray items = json.getJSONArray("items");
        if (items == null) {
            items = new JSONArray();
            json.put("items", items);
        }
        return items;
    }

    /** How many envelopes the lucky money was split into. */
    public int getCount() {
        return json.getIntValue("count");
    }

    public int getTakenCount() {
        return json.getIntValue("taken_count");
    }
}

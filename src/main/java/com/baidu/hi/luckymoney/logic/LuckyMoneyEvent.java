package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A lucky-money answer of the service, kept as its JSON object; parcels as its text. */
abstract class LuckyMoneyEvent implements Parcelable {

    final JSONObject json;

    LuckyMoneyEvent(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    LuckyMoneyEvent(Parcel in) {
        this(JSON.parseObject(in.readString()));
    }

    public String getMoneyId() {
        return json.getString("moneyid");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toJSONString());
    }
}

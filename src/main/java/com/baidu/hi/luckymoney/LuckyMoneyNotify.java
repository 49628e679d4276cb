/*
 * A parcelable notice about a lucky money packet, holding sender, packet id, message and the chat
 * it belongs to. fromJson builds it from a JSON object whose "des" field is itself JSON text
 * holding the values. The parcel constructor and writeToParcel move the same five fields in one
 * fixed order.
 */
package com.baidu.hi.luckymoney;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckyMoneyNotify implements Parcelable {
    private static final String TAG = LuckyMoneyNotify.class.getSimpleName();
    private String senderUid;
    private String moneyId;
    private String mMessage;
    private long mChatId;
    private int mChatType;

    /**
     * Declared with a raw Creator, so the overrides return Object and delegate to the typed helper
     * methods below.
     */
    public static final Parcelable.Creator<LuckyMoneyNotify> CREATOR = new
            Parcelable.Creator() {
                @Override
                public Object createFromParcel(Parcel in) {
                    return createNotify(in);
                }

                @Override
                public Object[] newArray(int size) {
                    return newNotifyArray(size);
                }

                public LuckyMoneyNotify createNotify(Parcel in) {
                    return new LuckyMoneyNotify(in);
                }

                public LuckyMoneyNotify[] newNotifyArray(int size) {
                    return new LuckyMoneyNotify[size];
                }
            };

    private LuckyMoneyNotify() {

    }

    LuckyMoneyNotify(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Read order must match writeToParcel exactly: three strings, then a long, then an int, or
     * every later field is misread.
     */
    private void readFromParcel(Parcel in) {
        senderUid = in.readString();
        moneyId = in.readString();
        mMessage = in.readString();
        mChatId = in.readLong();
        mChatType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderUid);
        dest.writeString(moneyId);
        dest.writeString(mMessage);
        dest.writeLong(mChatId);
        dest.writeInt(mChatType);
    }

    public static LuckyMoneyNotify fromJson(JSONObject jsonObject) {
        // Returns null for a null input, or when "des" is missing or not valid JSON, since
        // optString then gives "" and the JSONObject constructor throws on it.
        LuckyMoneyNotify info = null;
        if (jsonObject != null) {
            try {
                String src = jsonObject.optString("des");
                // The "des" value is a string that holds JSON, so it is parsed a second time.
                JSONObject obj = new JSONObject(src);
                info = new LuckyMoneyNotify();
                // Missing inner keys do not fail: strings default to "" and numbers to 0.
                info.senderUid = obj.optString("sender_uid");
                info.moneyId = obj.optString("moneyid");
                info.mMessage = obj.optString("msg");
                info.mChatId = obj.optLong("chat_id");
                info.mChatType = obj.optInt("chat_type");

            } catch (JSONException e) {
                LogUtil.d(TAG, "LuckyMoneyNotify::JSONException");
            }
        }
        return info;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public long getChatId() {
        return mChatId;
    }

    public int getChatType() {
        return mChatType;
    }

    @Override
    public String toString() {
        return "mSenderUid: " + senderUid
                + " mMoneyId: " + moneyId
                + " mMessage: " + mMessage
                + " mChatId: " + mChatId
                + " mChatType: " + mChatType;
    }
}

package com.baidu.hi.entity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A statistics log entry: a header (its type, the time) and a body, both JSON objects that a report
 * fills in prepareContent, which runs when the entry is parcelled for sending.
 */
public class LocalLog implements Parcelable {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    protected JSONObject headObject = new JSONObject();
    protected JSONObject bodyObject = new JSONObject();
    private int logType;

    public LocalLog() {
    }

    protected LocalLog(Parcel in) {
        logType = in.readInt();
        headObject = JSON.parseObject(in.readString());
        bodyObject = JSON.parseObject(in.readString());
    }

    public static final Creator<LocalLog> CREATOR = new Creator<LocalLog>() {
        @Override
        public LocalLog createFromParcel(Parcel in) {
            return new LocalLog(in);
        }

        @Override
        public LocalLog[] newArray(int size) {
            return new LocalLog[size];
        }
    };

    /** 0 without a connection, 1 on wifi, 2 on a mobile network. */
    public static int getNetworkType(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public void addHeader(String key, Object value) {
        headObject.put(key, value);
    }

    public void addBody(String key, Object value) {
        bodyObject.put(key, value);
    }

    /** Whether the entry is to be uploaded at once rather than with the next batch; a report that needs it says so. */
    public boolean isReportImmediately() {
        return false;
    }

    /** Fills the common header fields; a report adds its own fields after calling this. */
    protected void prepareContent() {
        headObject.put("log_type", logType);
        headObject.put("time", System.currentTimeMillis());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        prepareContent();
        dest.writeInt(logType);
        dest.writeString(headObject.toJSONString());
        dest.writeString(bodyObject.toJSONString());
    }
}

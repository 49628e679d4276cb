/*
 * Classifies the active network from ConnectivityManager. A missing or disconnected network is
 * TYPE_NONE, any non-mobile connection is TYPE_WIFI, and mobile connections are bucketed by
 * subtype. Both public methods read the same active NetworkInfo through activeNetwork.
 */
package com.baidu.hi.file.bos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of network transfers run on; downloads fetch more parts per signature on faster ones.
 */
public class BOSNetworkTypeUtil {
    public enum NetworkType {
        TYPE_NONE,
        TYPE_WIFI,
        TYPE_4G,
        TYPE_3G,
        TYPE_2G
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.TYPE_NONE;
        }
        // Any connected non-mobile type, such as Ethernet, also counts as TYPE_WIFI.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TYPE_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            // NR sits with LTE, so 5G reports TYPE_4G.
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.TYPE_2G;
            // Every subtype not listed, including unknown ones, falls to TYPE_3G.
            default:
                return NetworkType.TYPE_3G;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is absent or no network is active; both callers treat that as not
        // connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

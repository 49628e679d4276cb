/*
 * Reports connectivity from ConnectivityManager's active network: whether one is connected,
 * whether it is Wi-Fi, and a generation name for mobile links. The two no-argument checks use the
 * application context, while the name lookup takes the caller's.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.hi.HiApplication;

@SuppressWarnings("deprecation")
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system service is unavailable or no network is active; each method here
        // treats null as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(HiApplication.context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getNetworkInfo(HiApplication.context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "WIFI", "2G", "3G", "4G", "5G", "UNKNOWN", or "NONE" when offline. */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Checked first, so a network that exists but is still connecting reports NONE, not its
        // type.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any connected non-Wi-Fi network is named by its subtype, for example NETWORK_TYPE_LTE
        // gives 4G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Unlisted subtypes, NETWORK_TYPE_UNKNOWN included, give UNKNOWN rather than NONE,
            // because the network is connected.
            default:
                return "UNKNOWN";
        }
    }
}

// Stand-in for the maker's device-info SDK (com.baidu.bpit), which cannot be had: the device id,
// client type/version, IP and screen size that the sign-in requests and web headers carry.
package com.baidu.bpit.android.device;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

public class ClientInfoHelper {
    private static final String FALLBACK_ID = UUID.randomUUID().toString().replace("-", "");

    public static String getBaiduDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.isEmpty() ? FALLBACK_ID : id;
    }

    public static String getDeviceType() {
        return "android";
    }

    public static String getClientOs() {
        return "android";
    }

    public static String getClientVersion() {
        return "1.0";
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return getClientVersion();
        }
    }

    public static String getDeviceIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }
}

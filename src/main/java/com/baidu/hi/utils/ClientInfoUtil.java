package com.baidu.hi.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Facts about this device that the servers ask for. */
public final class ClientInfoUtil {
    private ClientInfoUtil() {
    }

    public static final class Device {
        private Device() {
        }

        /** A stable id of this device: the md5 of its Android id. */
        public static String getId(Context context) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return StringUtils2.md5(id == null ? "" : id);
        }
    }

    public static final class Codec {
        private Codec() {
        }

        /** Base64 of the text's UTF-8 bytes; urlSafe uses the URL alphabet. */
        public static String encode(String text, boolean urlSafe) {
            int flags = Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0);
            return Base64.encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), flags);
        }
    }

    public static final class MacInfo {
        private MacInfo() {
        }

        /** The Wi-Fi MAC the system reveals (recent Android hides it behind a fixed value). */
        @SuppressWarnings("deprecation")
        public static String getMac(Context context) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        }
    }

    public static final class ImeiInfo {
        private ImeiInfo() {
        }

        /** The IMEI where the app may read it, else "". */
        public static String getIMEI(Context context) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm == null ? null : tm.getImei();
                return imei == null ? "" : imei;
            } catch (SecurityException | UnsupportedOperationException e) {
                return "";
            }
        }
    }
}

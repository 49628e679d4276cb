package com.baidu.hi.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stable ids made from the device and SIM (name-based UUIDs: the same input gives the same id). */
public final class UuidUtil {
    private UuidUtil() {
    }

    private static String uuid(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(p == null ? "" : p).append('|');
        }
        return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** This device with the given phone (imei) and SIM card (iccid). */
    public static String generateUuid(Context context, String imei, String iccid) {
        return uuid(ClientInfoUtil.Device.getId(context), imei, iccid);
    }

    /** A SIM card (iccid) as bound to an account; seed is the account's uuid seed. */
    public static String generateSimUuid(Context context, String iccid, String account, long seed) {
        return uuid(ClientInfoUtil.Device.getId(context), iccid, account, String.valueOf(seed));
    }
}

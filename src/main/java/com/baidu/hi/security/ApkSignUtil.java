/*
 * Hashes the first signing certificate of an installed package with SHA-1 and returns it as
 * upper-case hex; it keeps no state.
 */
package com.baidu.hi.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public final class ApkSignUtil {
    private ApkSignUtil() {
    }

    /** SHA-1 (hex, upper case) of the installed app's first signing certificate; null if unknown. */
    @SuppressWarnings("deprecation")
    public static String getApkSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps leading zeros and prints a negative byte unsigned, so 0x0A gives
                // "0A", -1 gives "FF", and the 20-byte digest gives 40 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing package or any other exception ends in null, the same as no signatures.
            return null;
        }
    }
}

package com.baidu.hi.http;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hisign request signature: "<seconds>_<md5 hex of key + path + seconds>". The key is kept
 * outside the tree; HISIGN_KEY is a placeholder.
 */
public class HiSignUtil {

    private static final String HISIGN_KEY = "HISIGN_KEY_PLACEHOLDER";

    /** The signature for this url's path at the current time; "" when the url has no path. */
    public static String getHiSign(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        if (path == null) {
            return "";
        }
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((HISIGN_KEY + path + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(time).append('_');
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The sign made safe for a cookie value (URL-encoded); null gives "". */
    public static String formatSign(String sign) {
        if (sign == null) {
            return "";
        }
        try {
            return URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sign;
        }
    }
}

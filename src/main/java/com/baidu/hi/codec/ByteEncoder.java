package com.baidu.hi.codec;

import android.util.Base64;

/**
 * Bytes as text that can stand in an XML attribute or a packet body (Base64, no line breaks).
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

package com.baidu.hi.utils;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Up to four bytes in network (big-endian) order as an unsigned number. */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}

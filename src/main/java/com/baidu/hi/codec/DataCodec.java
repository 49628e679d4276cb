package com.baidu.hi.codec;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the free-form data of a cloud list item for the data attribute of a list command.
 */
public final class DataCodec {

    private DataCodec() {
    }

    public static String encode(String data) {
        return data == null ? "" : ByteEncoder.encode(data.getBytes(StandardCharsets.UTF_8));
    }
}

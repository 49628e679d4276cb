package com.baidu.hi.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The image description that leads an image-server answer (little-endian).
 * Short form (40 bytes): status, data length, md5. Extended form (60 bytes): status, data length,
 * picture size, width, height, md5, 8 spare. Status notice (49 bytes): md5, status, data length,
 * picture size, kind, 4 spare.
 */
class ImageInfoParser {

    static class ImageInfo {
        int status;
        int dataLen;
        long picSize;
        int width;
        int height;
        String md5;
        byte kind;
    }

    static ImageInfo parseInfo(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ImageInfo info = new ImageInfo();
        info.status = b.getInt();
        info.dataLen = b.getInt();
        info.md5 = md5(b);
        return info;
    }

    static ImageInfo parseExtendedInfo(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ImageInfo info = new ImageInfo();
        info.status = b.getInt();
        info.dataLen = b.getInt();
        info.picSize = b.getInt();
        info.width = b.getInt();
        info.height = b.getInt();
        info.md5 = md5(b);
        return info;
    }

    static ImageInfo parseStatusInfo(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ImageInfo info = new ImageInfo();
        info.md5 = md5(b);
        info.status = b.getInt();
        info.dataLen = b.getInt();
        info.picSize = b.getInt();
        info.kind = b.get();
        return info;
    }

    static String md5(ByteBuffer b) {
        byte[] md5 = new byte[32];
        b.get(md5);
        return new String(md5, StandardCharsets.US_ASCII).trim();
    }
}

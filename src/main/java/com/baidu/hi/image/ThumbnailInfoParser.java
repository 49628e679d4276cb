package com.baidu.hi.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The description that leads a thumbnail answer (little-endian). Extended form (138 bytes):
 * status, data length, picture size, width, height, thumbnail md5, original md5, 54 spare. Old
 * form (98 bytes): status, data length, thumbnail md5, original md5, 26 spare.
 */
class ThumbnailInfoParser {

    static class ThumbnailInfo {
        int status;
        int len;
        int dataLen;
        long picSize;
        int width;
        int height;
        String md5;
        String originalMd5;
    }

    static ThumbnailInfo parseExtendedInfo(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ThumbnailInfo info = new ThumbnailInfo();
        info.status = b.getInt();
        info.dataLen = b.getInt();
        info.len = info.dataLen;
        info.picSize = b.getInt();
        info.width = b.getInt();
        info.height = b.getInt();
        info.md5 = ImageInfoParser.md5(b);
        info.originalMd5 = ImageInfoParser.md5(b);
        return info;
    }

    static ThumbnailInfo parseInfo(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ThumbnailInfo info = new ThumbnailInfo();
        info.status = b.getInt();
        info.len = b.getInt();
        info.dataLen = info.len;
        info.md5 = ImageInfoParser.md5(b);
        info.originalMd5 = ImageInfoParser.md5(b);
        return info;
    }
}

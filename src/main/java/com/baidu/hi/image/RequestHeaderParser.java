package com.baidu.hi.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 36-byte little-endian header of every image-server packet: version, command (answers carry
 * the request's command with the top bit set), sequence, uid, session, body length.
 */
class RequestHeaderParser {
    static final int LENGTH = 36;

    static class RequestHeader {
        short version = 3;
        short command;
        int seq;
        long uid;
        long sessionId;
        int bodyLen;

        byte[] toBytes() {
            ByteBuffer b = ByteBuffer.allocate(LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(version).putShort(command).putInt(seq).putLong(uid).putLong(sessionId).putInt(bodyLen);
            return b.array();
        }

        @Override
        public String toString() {
            return "RequestHeader{v=" + version + ", cmd=" + command + ", seq=" + seq + ", len=" + bodyLen + "}";
        }
    }

    static RequestHeader parse(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        RequestHeader h = new RequestHeader();
        h.version = b.getShort();
        h.command = b.getShort();
        h.seq = b.getInt();
        h.uid = b.getLong();
        h.sessionId = b.getLong();
        h.bodyLen = b.getInt();
        return h;
    }
}

package com.baidu.hi.attachment.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A request to the attachment server: the 36-byte little-endian header that AttachmentsResponse
 * reads back (version, service type, check word, source id, body length, uid) and the body.
 */
public class AttachmentPacket {
    private static final short VERSION = 1;

    private final String url;
    private final short serverType;
    private final int sourceId;
    private final long uid;
    private final byte[] body;

    public AttachmentPacket(String url, short serverType, int sourceId, long uid, byte[] body) {
        this.url = url;
        this.serverType = serverType;
        this.sourceId = sourceId;
        this.uid = uid;
        this.body = body == null ? new byte[0] : body;
    }

    public byte[] getHeadBytes() {
        ByteBuffer head = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        head.putShort(VERSION);
        head.putShort(serverType);
        head.putShort((short) (VERSION ^ serverType));
        head.putShort((short) 0);
        head.putInt(sourceId);
        head.putInt(body.length);
        head.putInt(0);
        head.putInt(0);
        head.putLong(uid);
        head.putInt(0);
        return head.array();
    }

    public byte[] getBodyBytes() {
        return body;
    }

    public String getUrl() {
        return url;
    }
}

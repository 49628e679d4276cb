/*
 * Wraps an attachment packet and turns it into one byte array for sending, with its URL read
 * straight from the packet.
 */
package com.baidu.hi.attachment.request;

import android.support.annotation.NonNull;

import com.baidu.hi.attachment.packet.AttachmentPacket;

/**
 * Description:附件请求的封装
 */
public class AttachmentRequest {

    private final AttachmentPacket packet;

    public AttachmentRequest(AttachmentPacket packet) {
        this.packet = packet;
    }

    /**
     * 获得字节形式的请求，头部在前，body在后
     *
     * @return 字节形式的请求
     */
    @NonNull
    public byte[] getBytes() {
        byte[] headByte = packet.getHeadBytes();
        byte[] bodyByte = packet.getBodyBytes();

        // Head then body in one array: a 36-byte head and a 10-byte body give 46 bytes, with the
        // body starting at index 36.
        byte[] contentByte = new byte[headByte.length + bodyByte.length];
        System.arraycopy(headByte, 0, contentByte, 0, headByte.length);
        System.arraycopy(bodyByte, 0, contentByte, headByte.length, bodyByte.length);

        return contentByte;
    }

    /**
     *
     * @return 获得请求的URL
     */
    public String getUrl() {
        return packet.getUrl();
    }

}

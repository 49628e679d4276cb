/*
 * Turns the body of a parsed AttachmentsResponse into the authentication reply: the private
 * constructor copies the header fields, and fromResponse reads session id, heartbeat time,
 * encryption flag and result from the body in that order. A null response gives null; a failed
 * read is only logged, so the fields not yet read keep their defaults and the object is still
 * returned.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Description:AttachmentsAuthenticationResponse验证过程中服务器返回的message包中的body
 * 包括服务器返回的sessionid,心跳时间,是否加密,验证结果
 */
public class AttachmentsAuthenticationResponse extends AttachmentsResponse {

    /**
     * 会话id
     */
    public long sessionId;

    /**
     * 心跳时间
     */
    public int hbTime;

    /**
     * 0代表不加密、1加密
     */
    private boolean encrypted;

    public int result;

    /**
     * Copies every header field except body, which fromResponse parses itself.
     */
    private AttachmentsAuthenticationResponse(final AttachmentsResponse response) {
        this.version = response.version;
        this.serverType = response.serverType;
        this.checkByte = response.checkByte;
        this.sourceId = response.sourceId;
        this.uid = response.uid;
        this.busyFlag = response.busyFlag;
        this.speedLimit = response.speedLimit;
    }

    public static AttachmentsAuthenticationResponse fromResponse(final AttachmentsResponse response) {
        if (response == null) {
            return null;
        }

        final AttachmentsAuthenticationResponse authenticationResponse = new AttachmentsAuthenticationResponse(response);
        // Reads only body, the bytes after the header, so the header fields come from the
        // constructor and not from this stream.
        final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(response.body));

        try {
            authenticationResponse.sessionId = ToastUtil.readLong(inputStream);
            authenticationResponse.hbTime = ToastUtil.readInt(inputStream);
            // Only the byte value 1 marks the session as encrypted; any other value, including 2,
            // reads as false.
            authenticationResponse.encrypted = (inputStream.readByte() == 0x1);
            // The byte is signed, so a raw 0xFF widens to a result of -1.
            authenticationResponse.result = inputStream.readByte();
        } catch (IOException exception) {
            LogUtil.e("AttachmentsAuthenticationResponse", "getAttachmentsAuthenticationResponse", exception);
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                LogUtil.e("AttachmentsAuthenticationResponse", "finally getAttachmentsAuthenticationResponse", exception);
            }
        }

        return authenticationResponse;
    }

    @Override
    public String toString() {
        return "AttachmentsAuthenticationResponse[" +
                "version=" + version +
                ", serverType=" + serverType +
                ", checkByte=" + checkByte +
                ", soureId=" + sourceId +
                ", uid=" + uid +
                ", busyFlag=" + busyFlag +
                ", speedLimit=" + speedLimit +
                ", sessionId=" + sessionId +
                ", hbTime=" + hbTime +
                ", isEncript=" + encrypted +
                ", result=" + result + "]";
    }
}

/*
 * Splits a raw attachment-server reply into its fixed header fields and the remaining body bytes,
 * which the subclasses' fromResponse methods parse further. IOExceptions never leave parse: a
 * failed read is logged and the partly filled response is returned, with body still null if the
 * failure came before its allocation.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Description:附件请求的服务器返回的应答的封装
 */
public class AttachmentsResponse {
    //协议版本号
    short version;

    //服务端业务类型
    public short serverType;

    //校验位
    short checkByte;

    //MESSAGE的消息ID
    int sourceId;

    //服务器返回的uid
    long uid;

    //服务器忙标志
    int busyFlag;

    int speedLimit;

    //协议body部的内容，即头部36字节之后的部分
    byte[] body;

    public static AttachmentsResponse parse(final byte[] responseByteArray) {
        final AttachmentsResponse response = new AttachmentsResponse();
        final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(responseByteArray));
        try {
            response.version = ToastUtil.readShort(inputStream);
            response.serverType = ToastUtil.readShort(inputStream);
            response.checkByte = ToastUtil.readShort(inputStream);
            // This short and the int after sourceId are read only to advance past them.
            ToastUtil.readShort(inputStream);
            response.sourceId = ToastUtil.readInt(inputStream);
            ToastUtil.readInt(inputStream);
            response.busyFlag = ToastUtil.readInt(inputStream);
            response.speedLimit = ToastUtil.readInt(inputStream);
            response.uid = ToastUtil.readLong(inputStream);
            inputStream.read(new byte[4]);
            // Four shorts, four ints, a long and four skipped bytes make 8+16+8+4 = 36 header
            // bytes, so the body is everything after them; Math.max keeps the size from going
            // negative for a reply shorter than 36 bytes.
            response.body = new byte[Math.max(0, responseByteArray.length - 36)];
            inputStream.read(response.body);
        } catch (IOException exception) {
            LogUtil.e("AttachmentsResponse", "createAttachmentsResponse", exception);
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                LogUtil.e("AttachmentsResponse", "finally createAttachmentsResponse", exception);
            }
        }
        return response;

    }
}

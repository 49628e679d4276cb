/*
 * Parses the body of an upload-status query reply: the constructor copies the base header fields,
 * and fromResponse reads session id, sequence number, a 16-byte MD5 shown as hex, file id, status,
 * success and error counts, a size, eight skipped bytes, then one pair of shorts per successful
 * slice into sliceList. A null response gives null; a failed read is logged and the object is
 * returned with whatever was read so far.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:附件系统查询附件上传的状态接口返回
 */

public class AttachmentsUploadStatusQueryResponse extends AttachmentsResponse {
    /**
     * 会话ID
     */
    public long sessionId;

    /**
     * 消息序列号
     */
    public int seq;

    /**
     * 文件的MD5
     */
    public String md5;

    /**
     * 文件ID,服务端返回
     */
    public long fid;

    /**
     * 状态
     */
    public short status;

    //成功的分片数量
    private short successCount;

    //错误的分片数量
    private short errorCount;

    public int compatibleSize;

    //成功传输的分片列表，每项两个short
    public final List<short[]> sliceList = new ArrayList<>();

    private AttachmentsUploadStatusQueryResponse(final AttachmentsResponse response) {
        this.version = response.version;
        this.serverType = response.serverType;
        this.checkByte = response.checkByte;
        this.sourceId = response.sourceId;
        this.uid = response.uid;
        this.busyFlag = response.busyFlag;
        this.speedLimit = response.speedLimit;
    }

    public static AttachmentsUploadStatusQueryResponse fromResponse(final AttachmentsResponse response) {
        if (response == null) {
            return null;
        }

        final AttachmentsUploadStatusQueryResponse queryResponse = new AttachmentsUploadStatusQueryResponse(response);
        final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(response.body));

        try {
            queryResponse.sessionId = ToastUtil.readLong(inputStream);
            queryResponse.seq = ToastUtil.readInt(inputStream);
            byte[] md5Bytes = new byte[16];
            inputStream.read(md5Bytes);
            queryResponse.md5 = bytesToHexString(md5Bytes);
            queryResponse.fid = ToastUtil.readLong(inputStream);
            queryResponse.status = ToastUtil.readShort(inputStream);
            queryResponse.successCount = ToastUtil.readShort(inputStream);
            queryResponse.errorCount = ToastUtil.readShort(inputStream);
            queryResponse.compatibleSize = ToastUtil.readInt(inputStream);
            // The fixed part ends here at 8+4+16+8+2+2+2+4+8 = 54 bytes; the slice pairs follow.
            inputStream.read(new byte[8]);
            // successCount drives the loop: 3 reads 12 more bytes into three entries, while zero
            // or a negative count adds none. errorCount is stored but does not drive any read.
            for (int index = 0; index < queryResponse.successCount; index++) {
                // A fresh array per slice, so each list entry is separate; if a read throws part
                // way, the list keeps only the pairs already added.
                short[] sliceDetailArray = new short[2];
                sliceDetailArray[0] = ToastUtil.readShort(inputStream);
                sliceDetailArray[1] = ToastUtil.readShort(inputStream);
                queryResponse.sliceList.add(sliceDetailArray);
            }
        } catch (IOException exception) {
            LogUtil.e("AttachmentsUploadStatusQueryResponse", "getAttachmentsResponse", exception);
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                LogUtil.e("AttachmentsUploadStatusQueryResponse", "finally getAttachmentsResponse", exception);
            }
        }

        return queryResponse;
    }

    /**
     * 将字节形式的md5值转换成16进制字符串
     *
     * @param md5Bytes md5值的字节形式
     * @return 16进制md5值字符串
     */
    private static String bytesToHexString(final byte[] md5Bytes) {
        final StringBuilder hexStringBuilder = new StringBuilder();
        String hexString = null;
        if (md5Bytes != null && md5Bytes.length > 0) {
            for (byte singleByte : md5Bytes) {
                int intValue = (int) singleByte;
                // Masking removes sign extension, so byte -16 becomes 240 and prints "f0".
                intValue &= 0xff;
                final String singleHexString = Integer.toHexString(intValue);
                // Single-digit values such as 5 are padded to "05"; a null or empty input returns
                // null instead of an empty string.
                if (singleHexString.length() < 2) {
                    hexStringBuilder.append(0);
                }
                hexStringBuilder.append(singleHexString);
            }
            hexString = hexStringBuilder.toString();
        }
        return hexString;
    }

    @Override
    public String toString() {
        // compatibleSize is printed, but the slice list is not.
        return "AttachmentsUploadStatusQueryResponse{" +
                "sessionId=" + sessionId +
                ", seq=" + seq +
                ", md5='" + md5 + '\'' +
                ", fid=" + fid +
                ", status=" + status +
                ", successCount=" + successCount +
                ", errorCount=" + errorCount +
                ", compatibleSize=" + compatibleSize +
                '}';
    }
}

/*
 * Parses the body of a slice-download reply: header fields are copied from the base response, then
 * the body yields session id, a 16-byte MD5 turned into hex, file id, status, sub-status, offset,
 * data length and file size, twelve skipped bytes, and finally len bytes of slice data. A null
 * response gives null; any read failure, including a rejected length, is logged and the partly
 * filled object is still returned, with data left null when the failure comes before it is
 * allocated.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Description:AttachmentsSliceDowloadResponse分片下载时服务器返回的message数据包
 */
public class AttachmentsSliceDownloadResponse  extends AttachmentsResponse {

    /**
     * 会话id
     */
    private long sessionId;

    /**
     * MD5值，16进制字符串，长度32(128位)
     */
    public String md5;

    //文件ID
    private long fid;

    /**
     * 状态
     */
    public short status;

    /**
     * 子状态
     */
    public int subStatus;

    //偏移量
    public int offset;

    //回应包里带的实际数据长度
    public int len;

    //文件大小
    public int size;

    //返回的数据
    public byte[] data;

    private AttachmentsSliceDownloadResponse(final AttachmentsResponse response) {
        this.version = response.version;
        this.serverType = response.serverType;
        this.checkByte = response.checkByte;
        this.sourceId = response.sourceId;
        this.uid = response.uid;
        this.busyFlag = response.busyFlag;
        this.speedLimit = response.speedLimit;
    }

    public static AttachmentsSliceDownloadResponse fromResponse(final AttachmentsResponse response) {
        if (response == null) {
            return null;
        }

        final AttachmentsSliceDownloadResponse sliceDownloadResponse = new AttachmentsSliceDownloadResponse(response);
        final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(response.body));

        try {
            sliceDownloadResponse.sessionId = ToastUtil.readLong(inputStream);
            final byte[] md5Bytes = new byte[16];
            inputStream.read(md5Bytes);
            sliceDownloadResponse.md5 = bytesToHexString(md5Bytes);
            sliceDownloadResponse.fid = ToastUtil.readLong(inputStream);
            sliceDownloadResponse.status = ToastUtil.readShort(inputStream);
            // A short widened into the int field, so it keeps its sign.
            sliceDownloadResponse.subStatus = ToastUtil.readShort(inputStream);
            sliceDownloadResponse.offset = ToastUtil.readInt(inputStream);
            sliceDownloadResponse.len = ToastUtil.readInt(inputStream);
            sliceDownloadResponse.size = ToastUtil.readInt(inputStream);
            // After these twelve bytes the fixed part comes to 8+16+8+2+2+4+4+4+12 = 60 bytes, and
            // the rest of the body is slice data.
            inputStream.read(new byte[12]);
            // len must fit in what remains: with a 100-byte body, 40 bytes are left after the
            // 60-byte prefix, so a len of 50 or -1 throws here and data stays null.
            if (sliceDownloadResponse.len < 0 || sliceDownloadResponse.len > inputStream.available()) {
                throw new IOException("invalid data length: " + sliceDownloadResponse.len);
            }
            sliceDownloadResponse.data = new byte[sliceDownloadResponse.len];
            inputStream.read(sliceDownloadResponse.data);
        } catch (IOException exception) {
            LogUtil.e("AttachmentsSliceDowloadResponse", "getAttachmentsResponse", exception);
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                LogUtil.e("AttachmentsSliceDowloadResponse", "finally getAttachmentsResponse", exception);
            }
        }

        return sliceDownloadResponse;
    }

    /**
     * 将字节形式的md5值转换成16进制字符串
     *
     * @param md5Bytes md5值的字节形式
     * @return 16进制md5值字符串，输入为空时返回null
     */
    private static String bytesToHexString(final byte[] md5Bytes) {
        final StringBuilder hexStringBuilder = new StringBuilder();
        String hexString = null;
        if (md5Bytes != null && md5Bytes.length > 0) {
            for (byte singleByte : md5Bytes) {
                int intValue = (int) singleByte;
                // Masking to 0..255 undoes sign extension, so byte -1 becomes 255 and prints as
                // "ff" instead of "ffffffff".
                intValue &= 0xff;
                final String singleHexString = Integer.toHexString(intValue);
                // Values below 16 give one hex digit and get a leading 0, e.g. 10 becomes "0a", so
                // 16 bytes always give 32 characters.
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
        return "AttachmentsSliceDowloadResponse{" +
                "sessionId=" + sessionId +
                ", md5='" + md5 + '\'' +
                ", fid=" + fid +
                ", status=" + status +
                '}';
    }
}

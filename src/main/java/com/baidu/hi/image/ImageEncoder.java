/*
 * Turns an outgoing ImagePacket into bytes and writes them to the session in chunks of at most
 * 16384 bytes. When ImageProgressUtil.isUploadable allows it for the packet's command and the
 * session's task, cumulative upload progress is reported after each chunk.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.ImageProgressUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 将包转为二进制数据，供发送
 */
class ImageEncoder extends ProtocolEncoderAdapter {

    /**
     * 发送数据
     *
     * @param session IoSession
     * @param message 封包
     * @param out     ProtocolEncoderOutput
     */
    @Override
    public void encode(IoSession session, Object message,
                       ProtocolEncoderOutput out) throws Exception {
        ImagePacket packet = (ImagePacket) message;

        final ImageSession packetWrapper =
                (ImageSession) session.getAttribute("image");
        ImageTask task = packetWrapper.task;

        // The progress decision is made once per packet, not once per chunk.
        boolean needProgress = ImageProgressUtil.isUploadable(packet.header.command, task);

        byte[] bytes = packet.getBytes();

        InputStream fis = new ByteArrayInputStream(bytes);
        byte[] buf = new byte[16384];
        try {
            int len, count = 0;
            // Example: a 40000-byte packet goes out as chunks of 16384, 16384 and 7232 bytes, with
            // progress reported as 16384, 32768 and 40000 of 40000.
            while ((len = fis.read(buf)) != -1) {
                IoBuffer out1 = IoBuffer.allocate(16384);
                out1.put(buf, 0, len);
                // flip sets the limit to the bytes just put, so only len bytes are sent rather
                // than the full 16384-byte capacity.
                out1.flip();
                out.write(out1);
                out1.free();
                if (needProgress) {
                    count += len;
                    ImageProgressUtil.onUploadProgress(task, count, bytes.length);
                }
            }
            out.flush();
        } finally {
            fis.close();
        }
    }


}

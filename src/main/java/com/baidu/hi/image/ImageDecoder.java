/*
 * Rebuilds image-server responses from a TCP byte stream into packets for the MINA filter chain.
 * Each doDecode call resumes a three-stage read whose progress is kept in the ImageSession stored
 * under the session attribute "image": first a fixed 36-byte header, then an info block whose size
 * depends on the header's version and command, then a body whose byte count is kept in the
 * session's length field. The needHeader and needInfo flags record which stages have already
 * consumed their bytes. A call that runs short returns false, and the next call, made once more
 * bytes have arrived, resumes at the stage where it stopped. Each finished packet is built by
 * ImagePacketBuilder and written out, and then the three fields are reset.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.ImageProgressUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 拼包解码器，按照包结构，从报头取出数据长度做判断。如果满足，则将这部分数据流转化为消息供下一步处理，否则继续走拼包处理。
 */
class ImageDecoder extends CumulativeProtocolDecoder {

    /**
     * Under the CumulativeProtocolDecoder contract, returning false waits for more bytes and keeps
     * whatever was not consumed. Returning true makes MINA call again while bytes remain, so
     * several packets sitting in one buffer are decoded one after another.
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
                               ProtocolDecoderOutput out) {
        // The decoder has no fields of its own and all progress lives in this per-session object,
        // which is why one decoder instance can serve every connection.
        final ImageSession packetWrapper = (ImageSession) session.getAttribute("image");

        log("接收到数据！总长度" + in.limit());
        // With zero or one byte available nothing is attempted, and the method falls through to
        // return false.
        if (in.remaining() > 1) {// 有两个字节的数据
            if (packetWrapper.needHeader) { // 取出消息头，正常的流程是通过这个在取出剩余的内容
                int len = 36;
                // The length is checked before get, so the header bytes stay unconsumed and the
                // whole header is read again on the next call.
                if (in.remaining() < len) {
                    log("构建RequestHeader > 不足" + len + " 不够构建消息头！");
                    return false;
                }
                log("构建RequestHeader >" + packetWrapper.needHeader);
                byte[] header_byte = new byte[len];
                in.get(header_byte);
                packetWrapper.header = RequestHeaderParser.parse(header_byte);
                log(packetWrapper.header.toString());
            }
            // This stage is skipped on a resumed call once an earlier call has parsed the info
            // block and cleared needInfo.
            if (packetWrapper.needInfo) {
                // Version 3 uses larger thumbnail and generic info blocks than other versions, and
                // a 26-byte rather than 4-byte auth body.
                if (packetWrapper.header.version == 3) {
                    switch (packetWrapper.header.command) {
                        // Auth responses have no info block, only a fixed body length. needInfo
                        // stays true, so if the body arrives short the next call enters this
                        // switch again and just sets the same length.
                        case -32766:// 授权响应
                        case -32765:
                        case -32764:
                            log("get AUTH_RESP");
                            packetWrapper.length = 26;
                            break;
                        case -32736:// 图片信息响应
                        case -32735:
                        case -32734:
                        case -32733:
                        case -32732:
                        case -32731: {
                            //如果没读完，下次继续
                            int len = 40;
                            // The header bytes were already consumed, so needHeader is cleared
                            // before waiting. Without that, the next call would read these info
                            // bytes as a new header.
                            if (in.remaining() < len) {
                                log("不足" + len + " 不够构建消息头！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);

                            log("<=====" + Arrays.toString(data));
                            // These responses are complete after the 40-byte block. A packet is
                            // written at once with the stored length, which this branch does not
                            // set, and there is no body stage.
                            packetWrapper.imageInfo = ImageInfoParser.parseInfo(data);

                            log("读完 总长度：" + packetWrapper.length + " 流长度：" + in.limit());
                            out.write(ImagePacketBuilder.getInstance().build(
                                    session, packetWrapper.header,
                                    packetWrapper.imageInfo, null,
                                    in.capacity(packetWrapper.length)));
                            packetWrapper.needHeader = true;
                            packetWrapper.needInfo = true;
                            packetWrapper.length = 0;
                            return true;
                        }
                        case -32721:// 缩略图下载响应
                        case -32719: {
                            log("get THUMB_DOWNLOAD_RESP");
                            int len = 138;
                            // Same wait pattern as above: the header is kept, and this 138-byte
                            // block is only read once it has fully arrived.
                            if (in.remaining() < len) {
                                log("DOWNLOAD_THUMBNAIL_IMAGE_RESP, 不足" + len + " 不够构建消息头！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);
                            log("RESPThumbnailInfo > " + Arrays.toString(data));
                            log("剩余：" + in.remaining());
                            // The thumbnail block gives the body size in dataLen. Clearing
                            // needInfo sends a later call straight to the body check, and the
                            // reported picture size comes from picSize rather than from the body
                            // length.
                            packetWrapper.thumbnailInfo = ThumbnailInfoParser.parseExtendedInfo(data);
                            packetWrapper.length = packetWrapper.thumbnailInfo.dataLen;
                            packetWrapper.needInfo = false;
                            packetWrapper.task.report.setPicSize(packetWrapper.thumbnailInfo.picSize);
                            break;
                        }
                        // Status notices are written out right after their 49-byte block, in the
                        // same way as the image-info cases, with no body stage.
                        case -32718: {// 图片状态通知
                            int len = 49;
                            if (in.remaining() < len) {
                                log("IMAGE_STATUS_NOTIFY, 不足" + len + " 不够构建RESPImageInfo！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);
                            log("构建RESPImageInfo > " + Arrays.toString(data));
                            log("剩余：" + in.remaining());
                            packetWrapper.imageInfo = ImageInfoParser.parseStatusInfo(data);
                            out.write(ImagePacketBuilder.getInstance().build(
                                    session, packetWrapper.header,
                                    packetWrapper.imageInfo, null,
                                    in.capacity(packetWrapper.length)));
                            packetWrapper.needHeader = true;
                            packetWrapper.needInfo = true;
                            packetWrapper.length = 0;
                            return true;
                        }
                        // In version 3, any other command reads a 60-byte extended block whose
                        // dataLen becomes the body length.
                        default: {
                            int len = 60;
                            if (in.remaining() < len) {
                                log("DOWNLOAD_OTHER_IMAGE_RESP, 不足55 不够构建RESPImageInfo！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);
                            log("构建RESPImageInfo > " + Arrays.toString(data));
                            log("剩余：" + in.remaining());
                            packetWrapper.imageInfo = ImageInfoParser.parseExtendedInfo(data);
                            packetWrapper.length = packetWrapper.imageInfo.dataLen;

                            packetWrapper.needInfo = false;
                            packetWrapper.task.report.setPicSize(packetWrapper.imageInfo.picSize);
                            break;
                        }
                    }
                } else {
                    switch (packetWrapper.header.command) {
                        case -32766:// 授权响应
                        case -32765:
                        case -32764:
                            log("get AUTH_RESP");
                            packetWrapper.length = 4;
                            break;
                        case -32736:// 图片信息响应
                        case -32735:
                        case -32734:
                        case -32733:
                        case -32732:
                        case -32731: {
                            //如果没读完，下次继续
                            int len = 40;
                            if (in.remaining() < len) {
                                log("不足" + len + " 不够构建消息头！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);

                            log("<=====" + Arrays.toString(data));
                            packetWrapper.imageInfo = ImageInfoParser.parseInfo(data);

                            log("读完 总长度：" + packetWrapper.length + " 流长度：" + in.limit());
                            out.write(ImagePacketBuilder.getInstance().build(
                                    session, packetWrapper.header,
                                    packetWrapper.imageInfo, null,
                                    in.capacity(packetWrapper.length)));
                            packetWrapper.needHeader = true;
                            packetWrapper.needInfo = true;
                            packetWrapper.length = 0;
                            return true;
                        }
                        // In other versions the thumbnail block is 98 bytes, and its len field
                        // serves as both the body length and the reported picture size.
                        case -32721:// 缩略图下载响应
                        case -32719: {
                            log("get THUMB_DOWNLOAD_RESP");
                            //如果没读完，下次继续
                            int len = 98;
                            if (in.remaining() < len) {
                                log("不足" + len + " 不够构建消息头！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);

                            log("<=====" + Arrays.toString(data));
                            packetWrapper.thumbnailInfo = ThumbnailInfoParser.parseInfo(data);
                            packetWrapper.length = packetWrapper.thumbnailInfo.len;

                            packetWrapper.needInfo = false;
                            packetWrapper.task.report.setPicSize(packetWrapper.length);
                            break;
                        }
                        // Other commands in other versions reuse the 40-byte parser. Unlike the
                        // image-info cases, they then go on to read a body of dataLen bytes.
                        default: {
                            //如果没读完，下次继续
                            int len = 40;
                            if (in.remaining() < len) {
                                log("不足" + len + " 不够构建消息头！");
                                packetWrapper.needHeader = false;
                                return false;
                            }
                            byte[] data = new byte[len];
                            in.get(data);

                            log("<=====" + Arrays.toString(data));
                            packetWrapper.imageInfo = ImageInfoParser.parseInfo(data);
                            packetWrapper.length = packetWrapper.imageInfo.dataLen;

                            packetWrapper.needInfo = false;
                            packetWrapper.task.report.setPicSize(packetWrapper.length);
                            break;
                        }
                    }
                }
            }

            // This is the body stage. It is reached either after an info case breaks out of its
            // switch, or directly on a resumed call where needInfo is false.
            int remaining = in.remaining();
            ImageTask task = packetWrapper.task;
            // 报text的长度够吗？
            if (packetWrapper.length > remaining) { // 如果不够，将数据存放起来，并设置未读完的标识位
                log("尚未读完：" + packetWrapper.needHeader + "剩余长度： "
                        + remaining + "总长度需要："
                        + packetWrapper.length);
                // 通知下载进度
                ImageProgressUtil.onDownloadProgress(task, remaining, packetWrapper.length);
                packetWrapper.needHeader = false;
            } else {
                log("读完 总长度：" + packetWrapper.length + " 流长度：" + in.limit());
                // Progress is set to the body size here only for unfragmented downloads.
                if (task.upOrDown == 0 && !task.needsFragments()) {
                    task.report.setProgress(remaining);
                }
                // The two thumbnail commands pass their info as thumbnailInfo; every other command
                // passes imageInfo.
                if (packetWrapper.header.command == -32721 ||
                        packetWrapper.header.command == -32719) {
                    out.write(ImagePacketBuilder.getInstance().build(
                            session, packetWrapper.header,
                            null, packetWrapper.thumbnailInfo,
                            in.capacity(packetWrapper.length)));
                } else {
                    out.write(ImagePacketBuilder.getInstance().build(
                            session, packetWrapper.header,
                            packetWrapper.imageInfo, null,
                            in.capacity(packetWrapper.length)));
                }
                // Resetting all three fields makes the next packet start from a header, and
                // returning true lets MINA call again if bytes remain.
                packetWrapper.needHeader = true;
                packetWrapper.needInfo = true;
                packetWrapper.length = 0;
                return true;
            }
        } else {// 只收到了一个字节，下次继续。
        }
        return false;
    }

    // 日志输出已关闭
    private void log(String log) {
    }

}

/*
 * Turns the bytes left in a MINA buffer into an ImagePacket, pairing them with an already parsed
 * header and descriptions; the body length comes from the connection's ImageSession.
 */
package com.baidu.hi.image;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * Makes a decoded answer: takes the body the session is waiting for out of the buffer.
 */
class ImagePacketBuilder {
    private static final ImagePacketBuilder INSTANCE = new ImagePacketBuilder();

    static ImagePacketBuilder getInstance() {
        return INSTANCE;
    }

    ImagePacket build(IoSession session, RequestHeaderParser.RequestHeader header, ImageInfoParser.ImageInfo imageInfo,
                      ThumbnailInfoParser.ThumbnailInfo thumbnailInfo, IoBuffer in) {
        ImageSession state = (ImageSession) session.getAttribute("image");
        // The read never goes past the buffer: 500 bytes expected with 200 remaining takes 200,
        // and no "image" state gives an empty body.
        int length = Math.min(state == null ? 0 : state.length, in.remaining());
        byte[] body = new byte[length];
        in.get(body);
        return new ImagePacket(header, imageInfo, thumbnailInfo, body);
    }
}

package com.baidu.hi.image;

/**
 * One image-server packet: the header, the description an answer carries, and the body.
 */
class ImagePacket {
    final RequestHeaderParser.RequestHeader header;
    final ImageInfoParser.ImageInfo imageInfo;
    final ThumbnailInfoParser.ThumbnailInfo thumbnailInfo;
    final byte[] body;

    ImagePacket(RequestHeaderParser.RequestHeader header, ImageInfoParser.ImageInfo imageInfo,
                ThumbnailInfoParser.ThumbnailInfo thumbnailInfo, byte[] body) {
        this.header = header;
        this.imageInfo = imageInfo;
        this.thumbnailInfo = thumbnailInfo;
        this.body = body == null ? new byte[0] : body;
    }

    /**
     * The packet as sent: header (with the body length filled in) then body.
     */
    byte[] getBytes() {
        header.bodyLen = body.length;
        byte[] head = header.toBytes();
        byte[] bytes = new byte[head.length + body.length];
        System.arraycopy(head, 0, bytes, 0, head.length);
        System.arraycopy(body, 0, bytes, head.length, body.length);
        return bytes;
    }
}

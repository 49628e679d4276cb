package com.baidu.hi.image;

/**
 * The decoding state of one connection ("image" attribute of the MINA session): what is still to
 * be read of the answer under way, and the task the connection works for.
 */
class ImageSession {
    boolean needHeader = true;
    boolean needInfo = true;
    int length;
    RequestHeaderParser.RequestHeader header;
    ImageInfoParser.ImageInfo imageInfo;
    ThumbnailInfoParser.ThumbnailInfo thumbnailInfo;
    final ImageTask task;

    ImageSession(ImageTask task) {
        this.task = task;
    }
}

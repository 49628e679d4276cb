package com.baidu.hi.entity;

import com.baidu.hi.share.ContentType;

/**
 * A shared image: a share whose content is an image.
 */
public class ImageShareMessage extends ShareMessage {

    /** Reads an image share body; null when the body holds no share. */
    public static ShareMessage parseImage(String msgBody) {
        if (msgBody == null || !msgBody.contains("<share")) {
            return null;
        }
        ImageShareMessage message = new ImageShareMessage();
        message.read(msgBody);
        message.contentType = ContentType.IMAGE;
        return message;
    }
}

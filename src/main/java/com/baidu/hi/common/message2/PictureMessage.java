/*
 * Builds an outgoing picture message: the chat message is made by the group media factory for chat
 * types 2 and 6 and by the single-chat factory otherwise, then is tagged with the image's pixel
 * size read from the local file. createChatInformation picks group, topic or single chat
 * information by the same chat type. description and imagePath must be set before building.
 */
package com.baidu.hi.common.message2;

import android.graphics.BitmapFactory;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.FilePathUtil;

/**
 * 图片消息
 * 
 */
public class PictureMessage extends BaseMessage {

    /**
     * Both are only set from outside and read in buildMessageChat.
     */
    private String description, imagePath;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Cases 2 and 6 pass their own type, and case 7 passes 7 to the single-chat factory. Every
     * other type is built as chat type 1.
     */
    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        long fromUId = getSenderId();
        long toUId = getReceiverId();
        int chanType = getChatType();
        switch (chanType) {
            case 2:
                chatMessage = ChatMessage
                        .makeGroupMediaMessage(fromUId, toUId, description, 4,
                                2,
                                0, 30, 6, imagePath);
                break;
            case 6:
                chatMessage = ChatMessage
                        .makeGroupMediaMessage(fromUId, toUId, description, 4,
                                chanType,
                                0, 30, 6, imagePath);
                break;
            case 7:
                chatMessage = ChatMessage
                        .makeMediaMessage(fromUId, toUId, description, 4,
                                chanType,
                                0, 30, 6, imagePath);
                break;
            //单聊
            default:
                chatMessage = ChatMessage
                        .makeMediaMessage(fromUId, toUId, description, 4, 1,
                                0, 30, 6, imagePath);
                break;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no bitmap is allocated; the call returns null and fills
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory
                .decodeFile(FilePathUtil.getLocalPath(imagePath),
                        options);
        // Width and height are set only when both sizes are positive, so an unreadable file leaves
        // them untouched.
        if (options.outHeight > 0 && options.outWidth > 0) {
            chatMessage.setWidth(options.outWidth);
            chatMessage.setHeight(options.outHeight);
        }
        return chatMessage;
    }

    /**
     * Type 7 gets single-chat information like the default case, while 6 gets topic information.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage message, final long receiveEventId) {
        ChatInformation chatInfo;
        long senderId = getSenderId();
        int chanType = getChatType();
        switch (chanType) {
            case 2:
                chatInfo = ChatManager.createGroupChatInformation(senderId, receiveEventId, message);
                break;
            case 6:
                chatInfo = ChatManager.createTopicChatInformation(senderId, receiveEventId, message);
                break;
            case 7:
                chatInfo = ChatManager.createSingleChatInformation(senderId, receiveEventId, message);
                break;
            default:
                chatInfo = ChatManager.createSingleChatInformation(senderId, receiveEventId, message);
                break;
        }
        return chatInfo;
    }
}

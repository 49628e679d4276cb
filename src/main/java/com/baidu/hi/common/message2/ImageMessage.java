/*
 * Image message that builds a ChatMessage with description, flag and path according to chat type.
 * It then reads only the image file's header to record the width and height, and creates single,
 * group or topic chat information.
 */
package com.baidu.hi.common.message2;

import android.graphics.BitmapFactory;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.FilePathUtil;

/**
 * 图片消息体
 */
public class ImageMessage extends BaseMessage {

    /**
     * 描述;
     */
    private String description;

    /**
     * 图片路径;
     */
    private String imagePath;

    /**
     * 图片标志位;
     */
    private int imageFlag;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageFlag(int imageFlag) {
        this.imageFlag = imageFlag;
    }

    @Override
    public ChatMessage buildMessageChat() {

        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();

        ChatMessage message;
        // Types 2 and 6 go to the group builder and 7 to the single builder, each with its own
        // type. Any other value goes to the single builder as type 1.
        switch (chatType) {
            case 2:
                message = ChatMessage.makeGroupMediaMessage(senderId, receiverId, description, 5, 2,
                        0, 30, imageFlag, imagePath);
                break;
            case 6:
                message = ChatMessage.makeGroupMediaMessage(senderId, receiverId, description, 5, 6,
                        0, 30, imageFlag, imagePath);
                break;
            case 7:
                message = ChatMessage.makeMediaMessage(senderId, receiverId, description, 5, 7,
                        0, 30, imageFlag, imagePath);
                break;
            default:
                message = ChatMessage.makeMediaMessage(senderId, receiverId, description, 5, 1,
                        0, 30, imageFlag, imagePath);
                break;
        }

        // inJustDecodeBounds makes decodeFile read only the header and fill outWidth and outHeight
        // without allocating pixels, so its return value is not used.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;

        BitmapFactory.decodeFile(FilePathUtil.getLocalPath(imagePath), options);
        // A missing or unreadable file leaves non-positive sizes, and then the message keeps its
        // default dimensions.
        if (options.outHeight > 0 && options.outWidth > 0) {
            message.setWidth(options.outWidth);
            message.setHeight(options.outHeight);
        }

        return message;

    }

    @Override
    public ChatInformation createChatInformation(ChatMessage messageChat, long fileDuration) {
        long senderId = getSenderId();

        ChatInformation information;
        switch (getChatType()) {
            case 2:
                information = ChatManager.createGroupChatInformation(senderId, fileDuration, messageChat);
                break;
            case 6:
                information = ChatManager.createTopicChatInformation(senderId, fileDuration, messageChat);
                break;
            // Same result as default; type 7 gets single-chat information like any other unlisted
            // type.
            case 7:
                information = ChatManager.createSingleChatInformation(senderId, fileDuration, messageChat);
                break;
            default:
                information = ChatManager.createSingleChatInformation(senderId, fileDuration, messageChat);
                break;
        }
        return information;
    }
}

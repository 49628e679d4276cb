/*
 * Builds an outgoing image share message from a local file. It compresses a thumbnail of filePath,
 * splits the result's name into md5 and extension, and writes md5, size, upload name and extension
 * into the ShareMessage. It then sends the message with code 28 and extra flag 2. If compression
 * fails or yields no bitmap or md5, the ShareMessage is sent without those fields being touched.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressResult;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

public class SystemMessage2 extends BaseMessage {
    private ShareMessage shareMessage;
    /**
     * The image to share; its path string, passed to StringUtils2.md5 with .jpg appended, names
     * the compressed thumbnail.
     */
    private String filePath;

    public void setShareMessage(final ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    @Override
    public ChatMessage buildMessageChat() {
        String fileName = StringUtils2.md5(filePath);
        fileName = fileName + ".jpg";

        ImageCompressResult result = BitmapUtils.compressThumb(filePath, fileName);
        // A null result, a missing bitmap or an empty md5 skips this block, leaving the
        // ShareMessage's md5, size, upload name and extension as they were.
        if (result != null && result.bitmap != null && StringUtils2.isNotEmpty(result.md5)) {
            String md5 = "";
            String fext = "";

            // The result name is split at dots: abc.png gives md5 abc and extension .png, abc
            // gives md5 abc and extension .jpg, and a.b.c keeps only a and b.
            if (result.md5.contains(".")) {
                String[] md5Arg = result.md5.split("\\.");
                if (md5Arg.length >= 1) {
                    md5 = md5Arg[0];
                }
                if (md5Arg.length >= 2) {
                    fext = md5Arg[1];
                }
            } else {
                md5 = result.md5;
            }
            //组合 md5,width,height
            shareMessage.md5 = md5;
            shareMessage.width = result.image_width;
            shareMessage.height = result.image_height;
            shareMessage.combineMd5AndSize();

            //上传文件名称(纯图:无后缀)
            shareMessage.uploadFileName = "";
            // 文件真实后缀
            shareMessage.fileExt =
                    (fext == null || fext.length() == 0) ? ".jpg" : ("." + fext);

            LogUtil.i("ShareImageFileMessage", "MsgSender:combineMD5AndWH:" + shareMessage.md5 + " "
                    + shareMessage.width + " " + shareMessage.height);
        }


        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Types 2 and 6 share makeGroupShareMessage; other types go to makeShareMessage with their
        // type unchanged, and every branch uses code 28.
        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeGroupShareMessage(senderId, receiverId, shareMessage, 5, chatType, 0, 28);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupShareMessage(senderId, receiverId, shareMessage, 5, chatType, 0, 28);
                break;
            default:
                chatMessage = ChatMessage.makeShareMessage(senderId, receiverId, shareMessage, 5, chatType, 0, 28);
                break;
        }

        // Extra flag 2 and the ShareMessage are set after the factory call, so they are present
        // even when compression was skipped.
        chatMessage.setExtraFlag(2);
        chatMessage.setShareMessage(shareMessage);

        LogUtil.i("ShareImageFileMessage", "MsgSender::OBJ1:" + chatMessage.toString());

        return chatMessage;
    }

    /**
     * Types 2 and 6 get group and topic information; any other type gets single-chat information.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage chatMessage, final long id) {
        long userId = getSenderId();
        ChatInformation chatInformation;
        switch (getChatType()) {
            case 2:
                chatInformation = ChatManager.createGroupChatInformation(userId, id, chatMessage);
                break;
            case 6:
                chatInformation = ChatManager.createTopicChatInformation(userId, id, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, id, chatMessage);
                break;
        }

        LogUtil.i("ShareImageFileMessage", "MsgSender::OBJ2:" + chatInformation.toString());

        return chatInformation;
    }
}

/*
 * Builds an outgoing video message: chat types 2 and 6 use the group video factory and every other
 * type the single one, with the real chat type passed through. createChatInformation picks group,
 * topic or single chat information, attaches the picked video entity, and for share type 1 also
 * builds a share-file record from it. getShareFile returns null until createChatInformation has
 * run with share type 1.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.ChatManager;

/**
 * 视频消息
 * 
 */
public class VideoMessage extends BaseMessage {

    /**
     * Filled only by createChatInformation when shareType is 1.
     */
    private FShareFile fShareFile;
    private VideoEntity videoEntity;
    /**
     * Defaults to 0; only the value 1 triggers building the share file.
     */
    private int shareType = 0;

    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public FShareFile getShareFile() {
        return fShareFile;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    @Override
    public ChatMessage buildMessageChat() {
        int chatType = getChatType();
        long fromUid = getSenderId();
        long toUid = getReceiverId();
        ChatMessage chatMessage;

        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeGroupVideoMessage(fromUid, toUid, videoEntity, 5,
                        chatType, 0);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupVideoMessage(fromUid, toUid, videoEntity, 5,
                        chatType, 0);
                break;
            // Unlike case 2 and 6, the default case still passes the actual chat type to the
            // single-chat factory.
            default:
                chatMessage = ChatMessage.makeVideoMessage(fromUid, toUid, videoEntity, 5,
                        chatType, 0);
        }

        return chatMessage;
    }

    /**
     * Type 2 gives group information and 6 topic information; every other type gives single-chat
     * information.
     */
    @Override
    public ChatInformation createChatInformation(ChatMessage message, long receiveEventId) {
        ChatInformation chatInfo;

        long fromUid = getSenderId();
        int chatType = getChatType();

        switch (chatType) {
        case 2:
            chatInfo = ChatManager.createGroupChatInformation(fromUid, receiveEventId, message);
            break;
        case 6:
            chatInfo = ChatManager.createTopicChatInformation(fromUid, receiveEventId, message);
            break;
        default:
            chatInfo = ChatManager.createSingleChatInformation(fromUid, receiveEventId, message);
        }
        // The picked video (its local file) goes with the message to the upload.
        if (videoEntity != null) {
            chatInfo.setVideoEntity(videoEntity);
        }

        // buildShareFile reads the video entity from chatInfo, so one must be attached by this
        // point.
        if (shareType == 1) {
            fShareFile = buildShareFile(chatInfo);
        }

        return chatInfo;
    }

    /**
     * Copies the video's id, name, size and MD5 into a new share record; the same MD5 fills both
     * digest fields. The target is the opposite user for a text message and the opposite owner
     * otherwise, and the target type is the message type.
     */
    private FShareFile buildShareFile(ChatInformation chatInfo) {
        FShareFile fshareFile = new FShareFile();
        fshareFile.targetId = chatInfo.isTextMsg() ? chatInfo.oppositeUid : chatInfo.oppositeOwner;
        fshareFile.fileId = chatInfo.getVideoEntity().fid;
        fshareFile.targetType = chatInfo.msgType;
        fshareFile.fileName = chatInfo.getVideoEntity().videoName;
        fshareFile.fileSize = chatInfo.getVideoEntity().videoSize;
        fshareFile.md5 = chatInfo.getVideoEntity().videoMd5;
        fshareFile.contentMd5 = chatInfo.getVideoEntity().videoMd5;
        return fshareFile;
    }

}

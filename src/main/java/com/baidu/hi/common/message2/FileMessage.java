/*
 * File message whose shared-file record is built from an existing shared file when fileObject is
 * set, or else from a local path. The chat type then picks the group or the single builder.
 * createChatInformation copies the resulting message key back into the file record, so the file
 * entry and the chat entry share that key.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.file.bos.FileLoadType;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.utils.FileUtil;

/**
 * 文件消息体；
 */
public class FileMessage extends BaseMessage {

    /**
     * 本机文件路径;
     */
    private String filePath;

    /**
     * 转存文件元信息;
     */
    private FShareFile fileObject;

    private long attachedId;

    private int fromType;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileObject(FShareFile fileShare) {
        this.fileObject = fileShare;
    }

    public long getAttachedId() {
        return attachedId;
    }

    public void setAttachedId(long attachedId) {
        this.attachedId = attachedId;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    /**
     * Name, type and size are read from the local path. The status is PROCESSING because the file
     * still has to be uploaded.
     */
    private FShareFile createFileFromPath(String filePath) {
        int type = getChatType();
        long receiverId = getReceiverId();

        FShareFile fileShare = new FShareFile();
        fileShare.filePath = filePath;
        fileShare.fileName = FileUtil.getFileName(filePath);
        fileShare.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(filePath));
        fileShare.loadType = FileLoadType.UPLOAD;
        fileShare.fileSize = FileUtil.getFileSize(filePath);
        fileShare.status = FileStatus.PROCESSING;
        fileShare.targetId = receiverId;
        fileShare.targetType = type;
        fileShare.ownerId = AccountManager.getInstance().getCurrentImid();
        fileShare.ownerName = AccountManager.getInstance().getAccount();

        return fileShare;
    }

    /**
     * Copies id, name and size from the existing file and marks it FINISHED, since no upload is
     * needed. fromType, attachedId and shareType 1 are set only on this path, never for a local
     * path.
     */
    private FShareFile createFileFromShared(FShareFile file) {
        int type = getChatType();
        long receiverId = getReceiverId();

        FShareFile fileShare = new FShareFile();
        fileShare.fileId = file.fileId;
        fileShare.fileName = file.fileName;
        fileShare.fileType = FileTypeMatcher.getFileType(FileUtil.getExtension(file.fileName));
        fileShare.shareType = 1;
        fileShare.loadType = FileLoadType.UPLOAD;
        fileShare.fileSize = file.fileSize;
        fileShare.fromType = fromType;
        fileShare.attachedId = attachedId;
        fileShare.status = FileStatus.FINISHED;
        fileShare.targetId = receiverId;
        fileShare.targetType = type;
        fileShare.ownerId = AccountManager.getInstance().getCurrentImid();
        fileShare.ownerName = AccountManager.getInstance().getAccount();

        return fileShare;
    }

    @Override
    public ChatMessage buildMessageChat() {
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();

        FShareFile fileShare;
        // If both fileObject and filePath are set, fileObject wins and the path is ignored.
        if (fileObject != null) {
            fileShare = createFileFromShared(fileObject);
        } else {
            fileShare = createFileFromPath(filePath);
        }

        ChatMessage message;
        // Unlike the audio and image builders, every branch passes the real chat type. Type 7
        // therefore reaches the single builder as 7.
        switch (chatType) {
            case 2:
                message = ChatMessage.makeGroupShareFileMessage(senderId, receiverId, fileShare, 5, chatType, 0,
                        38);

                break;
            case 6:
                message = ChatMessage.makeGroupShareFileMessage(senderId, receiverId, fileShare, 5, chatType, 0,
                        38);
                break;
            default:
                message = ChatMessage.makeShareFileMessage(senderId, receiverId, fileShare, 5, chatType, 0,
                        38);
                break;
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
            default:
                information = ChatManager.createSingleChatInformation(senderId, fileDuration, messageChat);
                break;
        }

        // Requires the created information to carry a file share; a null one throws
        // NullPointerException here.
        information.getFileShare().msgKey = information.getMsgKey();
        return information;
    }

    @Override
    public String toString() {
        // For a message built from a shared file with no path set, this prints the literal null.
        return "[BOSFileMsg] " + filePath;
    }
}

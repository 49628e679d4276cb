/*
 * Voice message that turns its audio object into a ChatMessage shaped by chat type, and creates
 * the matching ChatInformation carrying the same audio object. buildMessageChat and
 * createChatInformation both need setAudioObject to have been called first, since each
 * dereferences the field.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.ChatManager;

/**
 * 语音消息体;
 */
public class AudioMessage extends BaseMessage {

    /**
     * 音频对象;
     */
    private AudioObject audioObject;

    public void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    @Override
    public ChatMessage buildMessageChat() {
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();

        // These writes change the caller's AudioObject itself. Each build therefore sets it back
        // to unread with zero progress.
        audioObject.isRead = false;
        audioObject.progress = 0;
        ChatMessage message;
        // Types 2 and 6 use the group builder with their own type and a trailing 8. Type 7 uses
        // the single builder and also sets message type 7. Any other value, for example 3, is
        // built as type 1 rather than its own type.
        switch (chatType) {
            case 2:
                message = ChatMessage.makeGroupAudioMessage(senderId, receiverId, audioObject, 5, 2, 0,
                        8);

                break;
            case 6:
                message = ChatMessage.makeGroupAudioMessage(senderId, receiverId, audioObject, 5, 6, 0,
                        8);
                break;
            case 7:
                message = ChatMessage.makeAudioMessage(senderId, receiverId, audioObject, 5, 7, 0);
                message.setMsgType(7);
                break;
            default:
                message = ChatMessage.makeAudioMessage(senderId, receiverId, audioObject, 5, 1, 0);
                break;
        }
        return message;
    }

    @Override
    public ChatInformation createChatInformation(ChatMessage messageChat, long fileDuration) {
        long senderId = getSenderId();

        ChatInformation information;
        // Chat type 7 has no case here, so like any other unlisted type it falls to default and
        // gets single-chat information.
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

        information.setAudioObject(audioObject);
        return information;
    }
}

/*
 * Builds an outgoing shared-note message from the ShareNoteEntity given to setShareNote, and
 * builds the chat information for a stored message by its chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ShareNoteEntity;
import com.baidu.hi.logic.ChatManager;

public class NoteMessage extends BaseMessage {

    /**
     * Handed unchanged to the factory picked by chat type.
     */
    private ShareNoteEntity shareNote;

    public void setShareNote(final ShareNoteEntity shareNote) {
        this.shareNote = shareNote;
    }

    /**
     * Types 2 and 6 go to makeGroupShareNoteMessage with their own type, 7 keeps type 7 with
     * makeShareNoteMessage, and every other type is sent as type 1.
     */
    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Apart from the chat type, every branch passes the same literal arguments.
        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeGroupShareNoteMessage(senderId, receiverId, 4, 2, 0, shareNote);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupShareNoteMessage(senderId, receiverId, 4, 6, 0, shareNote);
                break;
            case 7:
                chatMessage = ChatMessage.makeShareNoteMessage(senderId, receiverId, 4, 7, 0, shareNote);
                break;
            default:
                chatMessage = ChatMessage.makeShareNoteMessage(senderId, receiverId, 4, 1, 0, shareNote);
                break;
        }

        return chatMessage;
    }

    /**
     * Type 7 and the default share the single-chat builder; 2 and 6 use the group and topic
     * builders.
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
            case 7:
                chatInformation = ChatManager.createSingleChatInformation(userId, id, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, id, chatMessage);
                break;
        }

        return chatInformation;
    }
}

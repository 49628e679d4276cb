/*
 * Builds an outgoing to-do message from the ShareTodoEntity given to setShareTodo, and builds the
 * chat information for a stored message by its chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.logic.ChatManager;

public class TaskMessage extends BaseMessage {
    /**
     * Handed unchanged to the factory chosen by chat type.
     */
    private ShareTodoEntity shareTodo;

    public void setShareTodo(final ShareTodoEntity shareTodo) {
        this.shareTodo = shareTodo;
    }

    /**
     * Types 2 and 6 go to makeGroupShareTodoMessage with their own type, 7 keeps type 7 with
     * makeShareTodoMessage, and every other type is sent as type 1.
     */
    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Besides the chat type, every branch passes the same literal arguments.
        switch (chatType) {
            case 2:
                chatMessage = ChatMessage.makeGroupShareTodoMessage(senderId, receiverId, 4, 2, 0, shareTodo);
                break;
            case 6:
                chatMessage = ChatMessage.makeGroupShareTodoMessage(senderId, receiverId, 4, 6, 0, shareTodo);
                break;
            case 7:
                chatMessage = ChatMessage.makeShareTodoMessage(senderId, receiverId, 4, 7, 0, shareTodo);
                break;
            default:
                chatMessage = ChatMessage.makeShareTodoMessage(senderId, receiverId, 4, 1, 0, shareTodo);
                break;
        }

        return chatMessage;
    }

    /**
     * 7 and the default both reach the single-chat builder; 2 and 6 have group and topic builders.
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

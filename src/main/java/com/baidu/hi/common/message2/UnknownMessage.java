/*
 * Builds an outgoing share-content message with code 28 through one factory call for every chat
 * type, passing the chat type through along with a card user name and a localized quote text.
 * createChatInformation picks group, topic or single-chat information by chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.share.ContentType;

public class UnknownMessage extends BaseMessage {
    private ShareContent shareContent;

    public void setShareContent(final ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    @Override
    public ChatMessage buildMessageChat() {
        ChatMessage chatMessage;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Stays null unless the content is a friend card whose contact is found.
        String cardUserName = null;

        // The display name comes from a contact lookup by the content's friend id.
        if(shareContent.getContentType()==ContentType.VCARDFRIEND){
            Contact2 contact2 = ContactManager3.getInstance().getContact(shareContent.getFriendId());
            if (contact2 != null) {
                cardUserName = contact2.getDisplayName();
            }
        }
        // The quote text is the vcard_op string resource, read through the application context
        // whatever the content type.
        String quoteText=HiApplication.context.getString(R.string.vcard_op);

        chatMessage=ChatMessage.makeShareContentMessage(senderId,receiverId,shareContent,
                    4, chatType, 0, 28, cardUserName,quoteText);

        return chatMessage;
    }

    /**
     * Types 2 and 6 get group and topic information; all others get single-chat information.
     */
    @Override
    public ChatInformation createChatInformation(final ChatMessage chatMessage, final long msgId) {
        ChatInformation chatInformation;
        long userId = getSenderId();
        switch (getChatType()) {
            case 2:
                chatInformation = ChatManager.createGroupChatInformation(userId, msgId, chatMessage);
                break;
            case 6:
                chatInformation = ChatManager.createTopicChatInformation(userId, msgId, chatMessage);
                break;
            default:
                chatInformation = ChatManager.createSingleChatInformation(userId, msgId, chatMessage);
                break;
        }

        return chatInformation;
    }
}

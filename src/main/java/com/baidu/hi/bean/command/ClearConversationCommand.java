/*
 * Builds a conversations XML with one entry from the conversation's message type, target uid and
 * first message key. getKey and getNotifyKey give "msg:clear_conversation" and
 * "msg:clear_conversation_notify".
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.Conversation;

/**
 * msg:clear_conversation, deletes a whole conversation on the server; the user's other
 * devices get msg:clear_conversation_notify.
 */
public class ClearConversationCommand extends BaseCommand {

    private final Conversation conversation;

    public ClearConversationCommand(Conversation conversation) {
        super("clear_conversation", "1.0");
        this.conversation = conversation;
    }

    public static String getKey() {
        return getCommand() + ":clear_conversation";
    }

    public static String getNotifyKey() {
        return getKey() + "_notify";
    }

    @Override
    protected String buildBody() {
        // The conversation is read when toBytes calls this, not at construction, so changes made
        // in between show in the request.
        return "<conversations><conversation type=\"" + conversation.getMsgType() + "\" chat_id=\""
                + conversation.getTargetUid() + "\" s_basemsgid=\"" + conversation.getMsgKeyOne() + "\"/></conversations>";
    }
}

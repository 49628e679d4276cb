package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatMessage;

/**
 * A request to the IM server on behalf of a message.
 */
public abstract class BaseRequest {

    private BaseCommand3 command;

    /**
     * The command this request sends.
     */
    protected void setCommand(BaseCommand3 command) {
        this.command = command;
    }

    public BaseCommand3 getCommand() {
        return command;
    }

    /**
     * Sends the request; the answer arrives through the request's own callback.
     */
    public abstract int send();

    public abstract BaseMessage getMessage();

    /**
     * The stored form of the message the request carries.
     */
    public ChatMessage getMessageChat() {
        return getMessage().getMessageChat();
    }
}

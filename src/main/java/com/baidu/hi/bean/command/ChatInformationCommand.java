package com.baidu.hi.bean.command;

import com.baidu.hi.entity.ChatInformation;

/**
 * A message request (msg_request, tmsg_request) built from one ChatInformation: the header
 * says who sends to whom, the body is the message XML.
 */
public abstract class ChatInformationCommand extends BaseCommand {

    protected ChatInformation chatInformation;

    protected String uid;

    protected ChatInformationCommand(String method, String version) {
        super(method, version);
    }

    /**
     * Call once chatInformation and uid are set. Types 2 and 6 (group, topic) go to the chat id.
     */
    protected void initFields() {
        addParam("uid", uid);
        addParam("type", String.valueOf(chatInformation.getMsgType()));
        addParam("from", uid);
        addParam("to", String.valueOf(chatInformation.getChatId()));
        addParam("msgid", String.valueOf(chatInformation.getClientMsgId()));
        addParam("time", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    protected String buildBody() {
        return chatInformation.getMsgBody();
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }
}

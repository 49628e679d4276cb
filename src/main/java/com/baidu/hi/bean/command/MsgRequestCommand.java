/*
 * Sends an msg_request (version 1.5) for one ChatInformation, setting the inherited
 * chatInformation and uid fields before the inherited initFields is called.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.ChatInformation;

/**
 * 功  能：消息请求命令
 */
public class MsgRequestCommand extends ChatInformationCommand {
    public MsgRequestCommand(String uid, ChatInformation chatInformation) {
        super("msg_request", "1.5");
        this.chatInformation = chatInformation;
        this.uid = uid;
        initFields();
    }

    public static String getKey() {
        return getCommand() + ":msg_request";
    }
}

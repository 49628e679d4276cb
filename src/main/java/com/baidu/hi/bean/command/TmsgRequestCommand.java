package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;

/**
 * msg:tmsg_request, a message to someone who is not a friend (temporary session); the server
 * may first ask for a verify code, which the second constructor sends along.
 */
public class TmsgRequestCommand extends ChatInformationCommand {

    public TmsgRequestCommand(String uid, ChatInformation chatInformation) {
        super("tmsg_request", "1.0");
        this.chatInformation = chatInformation;
        this.uid = uid;
        initFields();
    }

    public TmsgRequestCommand(String uid, ChatInformation chatInformation, VerifyResponse verify) {
        this(uid, chatInformation);
        addParam("v_url", verify.verifyUrl);
        addParam("v_session", verify.verifySession);
        addParam("v_data", verify.verifyData);
        addParam("v_code", verify.verifyCode);
    }

    public static String getKey() {
        return getCommand() + ":tmsg_request";
    }

    @Override
    protected String buildBody() {
        return chatInformation.getMsgBody();
    }
}

/*
 * Builds the protocol command for one message and sends it through the network sender. The first
 * constructor picks the command by chatType. The second builds a temporary-session
 * VerifyCodeCommand. The third builds a TmsgRequestCommand carrying a VerifyResponse and leaves
 * chatId and chatType at 0. send passes the listener that setCallback last stored, or null if none
 * was set.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.MsgRequestCommand;
import com.baidu.hi.bean.command.TmsgRequestCommand;
import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.request.BaseRequest;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.message.MessageFilter;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.utils.LogUtil;

/**
 * 消息请求的发送类
 *
 */
public class MsgSendRequest extends BaseRequest {

    private final long uid;
    private long chatId;
    private int chatType;
    private final boolean useTmsgRequest;
    private final BaseMessage message;
    private final BaseCommand3 command;

    private RetryControl.SendListener callback;

    public void setCallback(RetryControl.SendListener callback) {
        this.callback = callback;
    }

    public MsgSendRequest(long uid, long chatId, int chatType, BaseMessage message, boolean useTmsgRequest) {
        this.uid = uid;
        this.chatId = chatId;
        this.chatType = chatType;
        this.message = message;
        this.useTmsgRequest = useTmsgRequest;
        // createCommand reads message, chatType and useTmsgRequest, so those are assigned before
        // this call.
        this.command = createCommand();

        setCommand(command);
    }

    public MsgSendRequest(long uid, long chatId, int chatType, BaseMessage message) {
        this.uid = uid;
        this.chatId = chatId;
        this.chatType = chatType;
        this.message = message;
        this.useTmsgRequest = true;
        // createVerifyCommand reads chatId, which is assigned above.
        this.command = createVerifyCommand();

        setCommand(command);
    }

    public MsgSendRequest(long uid, BaseMessage message, VerifyResponse response) {
        this.uid = uid;
        this.message = message;
        this.useTmsgRequest = true;
        LogUtil.d("MsgSendRequest", "make tmsg_request command with verify code.");
        ChatInformation info = message.getChatInformation();
        this.command = new TmsgRequestCommand(uid + "", info, response);

        setCommand(command);
    }

    /**
     * chatType 2 and 6 give a MsgRequestCommand; 7 gives one marked as a cloud message. Any other
     * type gives a TmsgRequestCommand when useTmsgRequest is set, else a MsgRequestCommand.
     * Example: chatType 1 with useTmsgRequest true gives TmsgRequestCommand.
     */
    private BaseCommand3 createCommand() {
        BaseCommand3 command;
        final ChatInformation chatInformation = message.getChatInformation();
        switch (chatType) {
            case 2:
                command = new MsgRequestCommand(uid + "", chatInformation);

                break;
            case 6:
                command = new MsgRequestCommand(uid + "", chatInformation);
                break;
            case 7:
                command = new MsgRequestCommand(uid + "", chatInformation);
                command.markCloudMsg();
                break;
            default:
                if (useTmsgRequest) {
                    LogUtil.d("MsgSendRequest", "make tmsg_request command.");
                    command = new TmsgRequestCommand(uid + "", chatInformation);

                } else {
                    command = new MsgRequestCommand(uid + "", chatInformation);
                }
                break;
        }
        return command;
    }

    private BaseCommand3 createVerifyCommand() {
        LogUtil.d("MsgSendRequest", "make security::verify command.");
        UserInfo2 userInfo2 = AccountManager.getInstance().getCurrentUser();
        // Built from the current user's imid and account, with chatId passed for both trailing
        // arguments.
        BaseCommand3 command = new VerifyCodeCommand(VerifyCodeType.VerifyCodeTmpSession,
                userInfo2.imid, userInfo2.account, chatId, chatId);

        return command;
    }

    /**
     * The message key is added to MessageFilter before the command is handed to the sender. Always
     * returns 0, since the real outcome arrives through the callback.
     */
    @Override
    public int send() {
        final ChatInformation chatInformation = message.getChatInformation();
        //将消息加入发送列表中
        MessageFilter.getInstance().add(chatInformation.getMsgKey());
        //发送消息
        NetworkManager.getInstance().getSender().send(command, callback);
        return 0;
    }

    public BaseMessage getMessage() {
        return message;
    }
}

/*
 * Runs one message send and turns the network result into a SendCallback notification. The
 * constructor makes this the request's send listener and installs SendRetryConfig. buildResult
 * calls startSend, which records the message seq, asks the request to send and returns null; the
 * outcome comes later through onSendSuccess, onSendFailure or onVerifyCodeResult. Success and
 * failure update the command's ChatInformation, attach it to the request's message and report
 * status 1 or 0. Some failures also add a tip or a system message to the chat.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.ChatInformationCommand;
import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.callback.SendCallback;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.request.BaseProcessor;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.retry.RetryPolicy;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.VerifyCodeDownloader;
import com.baidu.hi.utils.StringUtils2;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息发送业务
 *
 */
public class MsgSendProcessor extends BaseProcessor implements MsgSenderView, RetryControl.SendListener {

    /**
     * The constructor's setCallback replaces any listener the request already had, so only the
     * latest processor built on a request receives its results.
     */
    private final MsgSendRequest request;
    private final SendCallback listener;
    /**
     * The seq of the message being sent, copied in startSend; getPendingCount returns it.
     */
    private int seq;

    public MsgSendProcessor(MsgSendRequest request, SendCallback listener) {
        this.request = request;
        this.request.setCallback(this);
        this.listener = listener;
        // The policy allows one retry and sets the timeout to Long.MAX_VALUE.
        final RetryPolicy config = new SendRetryConfig();
        setRetryConfig(config);
    }

    @Override
    public String getProcessorName() {
        return "MsgSendProcessor";
    }

    @Override
    protected Object buildResult() {
        return startSend();
    }

    protected MsgSendResult startSend() {
        // seq is stored before sending so getPendingCount already has it when results arrive.
        seq = request.getMessageChat().seq;
        //发送消息
        request.send();
        return null;
    }

    @Override
    public void onSendSuccess(BaseCommand3 command, int statusCode, long msgKeyOne, long clientMsgId, int cp) {
        // A result for any other command type is logged and dropped, with no listener call.
        if (!(command instanceof ChatInformationCommand)) {
            LogUtil.i("MsgSendProcessor", "command is invalid. " + command);
            return;
        }
        KickOutUtil.onMsgSendSuccess();
        LogUtil.d("MsgSendProcessor", "message send complete. " + clientMsgId + "|" + msgKeyOne + "|" + cp);
        final ChatInformationCommand cmd = (ChatInformationCommand) command;
        final ChatInformation info = cmd.getChatInformation();
        info.setSentStatus(1);
        // Server ids are written only when positive, so a 0 keeps the value already on the
        // message; flags are always overwritten with cp.
        if (clientMsgId > 0) {
            info.setClientMsgId(clientMsgId);
        }
        if (msgKeyOne > 0) {
            info.setMsgKeyOne(msgKeyOne);
        }
        info.flags = cp;

        final BaseMessage r = request.getMessage();
        r.setChatInformation(info);
        if (listener != null) {
            listener.onSendResult(r, 1);
        }
    }

    @Override
    public void onSendFailure(BaseCommand3 command, int responseError, String cn_zh, String en_us) {
        if (!(command instanceof ChatInformationCommand)) {
            LogUtil.i("MsgSendProcessor", "command is invalid. " + command + "|" + responseError);
            return;
        }
        KickOutUtil.onMsgSendFailure();
        LogUtil.d("MsgSendProcessor", "message send failure. " + responseError);
        final ChatInformationCommand cmd = (ChatInformationCommand) command;
        final ChatInformation info = cmd.getChatInformation();
        // Marked unsent, and the listener gets status 0 before any tip or system message is added.
        info.setSentStatus(0);

        BaseMessage r = request.getMessage();
        r.setChatInformation(info);

        if (listener != null) {
            listener.onSendResult(r, 0);
        }

        //发送失败 被单删除
        if (419 == responseError) {
            final int msgType = info.getMsgType();
            //创建一个聊天信息
            if (2 != msgType && 6 != msgType) {
                long oppositeUid = info.getOppositeUid();
                ChatManager.getInstance().insertTipMessage(oppositeUid, msgType, 18, 0L);
            }
        }

        // A 401 with both texts present adds a system message with code 61. The Chinese text is
        // used only when the app locale equals Locale.CHINESE or Locale.CHINA exactly, so a locale
        // such as zh_TW gets the English text.
        if (responseError == 401
                && StringUtils2.isNotNull(cn_zh) && StringUtils2.isNotNull(en_us)) {
            final int msgType = info.getMsgType();
            final Locale locale = HiApplication.getAppLocale();
            String message;
            if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                message = cn_zh;
            } else {
                message = en_us;
            }

            GroupLogic.getInstance().addSystemMessage(msgType, info.getOppositeOwner(), info.getOppositeUid(), 61, message);
        }
    }

    @Override
    public void onSendFinished() {
    }

    /**
     * Returns the stored seq, not a count of pending items.
     */
    @Override
    public int getPendingCount() {
        return seq;
    }

    @Override
    public void onVerifyCodeResult(@NonNull VerifyResponse response, VerifyCodeCommand command) {
        if(response == null) {
            LogUtil.e("MsgSendProcessor", "VerifyResponse is null.");
            if (listener != null) {
                listener.onVerifyResult(null, null, 0);
            }
            return;
        }
        LogUtil.d("MsgSendProcessor", "VerifyResponse: " + response.toString());
        if(command == null) {
            LogUtil.e("MsgSendProcessor", "VerifyCommand is null.");
            if (listener != null) {
                listener.onVerifyResult(null, null, 0);
            }
            return;
        }
        LogUtil.d("MsgSendProcessor", "VerifyCommand: " + command.toString());

        if (command.verifyCodeType == VerifyCodeType.VerifyCodeTmpSession) {
            if (!TextUtils.isEmpty(response.verifyCode)) {
                LogUtil.d("MsgSendProcessor", "start send tmsg_request to server...");

                BaseMessage message = request.getMessage();
                if (listener != null) {
                    listener.onVerifyResult(message, response, 1);
                }

            } else if (!StringUtils2.isNull(response.verifyUrl)){
                LogUtil.d("MsgSendProcessor", "start download vr...");

                final ChatInformation chatInformation = request.getMessage().getChatInformation();
                if (chatInformation == null) {
                    LogUtil.e("MsgSendProcessor", "ChatInformation is null.");
                    if (listener != null) {
                        listener.onVerifyResult(null, null, 0);
                    }
                    return;
                }

                // The chat info is put on the shared download queue before the download starts.
                // put blocks while the queue is full. If it is interrupted, the entry is not
                // queued, but the download and status 4 still follow.
                LinkedBlockingQueue<ChatInformation> downloadVoiceQueue = ChatManager.getInstance().getDownloadVoiceQueue();
                try {
                    downloadVoiceQueue.put(chatInformation);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                VerifyCodeDownloader.getInstance().downloadVerifyCode(response.verifyUrl, false);
                if (listener != null) {
                    listener.onVerifyResult(null, response, 4);
                }
            } else {
                LogUtil.w("MsgSendProcessor", "v_url missing!");
                if (listener != null) {
                    listener.onVerifyResult(null, null, 0);
                }
            }
        }
    }
}

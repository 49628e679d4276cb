/*
 * Sends a request that must get an answer, such as a chat message, and retries it when no answer
 * comes. Each write is paired with an Attempt, which NetworkManager registers as that request's
 * own listener. The dispatcher then hands the Attempt either the answer or a timeout. A timeout
 * also covers a write that failed at once. The caller's SendListener hears exactly one outcome per
 * send(): success or failure, followed by onSendFinished.
 */
package com.baidu.hi.net;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;

import java.util.Collections;
import java.util.List;

/**
 * Sends a request that must arrive (a chat message): if no answer comes in time it is written
 * again, up to MAX_TRIES times, and the SendListener hears success (code 200) or failure.
 */
public class RetryControl {

    /**
     * Bounds the writes of one request. With tries 1, 2 and 3, the third timeout is reported as a
     * failure, so the request goes out at most three times.
     */
    static final int MAX_TRIES = 3;

    private final NetworkManager networkManager;

    public interface SendListener {
        void onSendSuccess(BaseCommand3 command, int statusCode, long msgKeyOne, long clientMsgId, int cp);

        void onSendFailure(BaseCommand3 command, int responseError, String cn_zh, String en_us);

        void onSendFinished();
    }

    RetryControl(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    public void send(BaseCommand3 command, SendListener callback) {
        networkManager.send(command, new Attempt(command, callback, 1));
    }

    /**
     * Stands for one write of the command. A retry sends the same command object again with a new
     * Attempt whose tries is one higher.
     */
    private final class Attempt implements CommandListener {
        final BaseCommand3 command;
        final SendListener callback;
        final int tries;

        Attempt(BaseCommand3 command, SendListener callback, int tries) {
            this.command = command;
            this.callback = callback;
            this.tries = tries;
        }

        @Override
        public List<String> getCommandNames() {
            // No keys, because an Attempt is reached only as the listener its request was sent
            // with.
            return Collections.emptyList();
        }

        @Override
        public void onResponse(BaseResponse response, BaseCommand3 sent) {
            if (callback == null) {
                return;
            }
            // Only code 200 counts as success. Any other code is passed on with the server's
            // Chinese and English error texts.
            if (response.code == 200) {
                callback.onSendSuccess(command, response.code, response.getLong("s_basemsgid"),
                        response.getLong("msgid"), response.getInt("cp"));
            } else {
                callback.onSendFailure(command, response.code, response.getString("error_msg"),
                        response.getString("error_msg_en"));
            }
            callback.onSendFinished();
        }

        @Override
        public void onTimeout(BaseCommand3 sent) {
            // A retry needs a live connection. Without one, the send would fail at once and come
            // straight back here.
            if (tries < MAX_TRIES && networkManager.isConnected()) {
                networkManager.send(command, new Attempt(command, callback, tries + 1));
            } else if (callback != null) {
                // Code 0 and null texts mark a timeout rather than an error answered by the
                // server.
                callback.onSendFailure(command, 0, null, null);
                callback.onSendFinished();
            }
        }
    }
}

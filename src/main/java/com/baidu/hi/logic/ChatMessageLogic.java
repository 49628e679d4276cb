package com.baidu.hi.logic;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ToastUtil;

/**
 * Carries out the action a message row still has pending: for a voice message, turning it into
 * text. No speech-to-text service is reachable from this client, so the user asking for it is told
 * it is not supported; the row keeps its voice.
 */
public class ChatMessageLogic {

    private static final ChatMessageLogic instance = new ChatMessageLogic();

    public static ChatMessageLogic getInstance() {
        return instance;
    }

    /**
     * @param auto     started by the client itself rather than by the user; then nothing is shown
     * @param lastItem the row is the chat's last (a tip row after it not counted)
     */
    public void handleAction(ChatInformation info, boolean auto, boolean lastItem) {
        if (info.hasPendingAction() && !auto) {
            ToastUtil.showToast(R.string.app_not_support);
        }
    }
}

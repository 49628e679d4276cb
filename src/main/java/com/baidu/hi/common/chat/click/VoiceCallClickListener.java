/*
 * Starts a voice call from a chat row. The click runs VoiceUtils.prepareCall and calls
 * startVoiceCall only from its done callback. Chat type 6 opens a member chooser. Other types
 * check that input is enabled, then offer a one-row dialog.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.ChatActionListener;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.utils.VoiceUtils;

class VoiceCallClickListener extends ChatItemClickListener {

    /**
     * Taken from the item's adapter at construction, so the item must be non-null here even though
     * the base class accepts null.
     */
    final ChatActionListener chatSession;
    private final Context mContext;

    VoiceCallClickListener(Context context, BaseChatListItem chatItem) {
        super(context, chatItem);
        chatSession = chatItem.getAdapter();
        mContext = context;
    }

    @Override
    public void onClick(View view) {
        // With no adapter the click does nothing. Otherwise the call starts only after
        // VoiceUtils.prepareCall reports done.
        if (chatSession != null) {
            VoiceUtils.prepareCall(mContext, new VoiceUtils.DoneCallback() {
                @Override
                public void onDone() {
                    startVoiceCall();
                }
            });
        }
    }

    void startVoiceCall() {
        if (chatSession.getChatType() == 6) {
            // 类型为6的会话：打开成员选择
            InCallPresenter.getInstance().openMemberChooser(chatSession.getChatImid(), 2);
        } else {
            // When input is disabled, the user gets a toast and no dialog is shown.
            if (!chatSession.isInputEnabled()) {
                ToastUtil.showToast(mContext.getResources().
                        getString(R.string.no_friend_cant_call));
                return;
            }
            AdapterView.OnItemClickListener itemsOnClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // The dialog has a single row. Picking it (position 0) starts a two-party call
                    // by the chat imid only when the chat type is 1; for any other type, picking
                    // it does nothing.
                    if (arg2 == 0 && chatSession.getChatType() == 1) {
                        InCallPresenter.getInstance().createDoubleCallByImid(
                                chatSession.getChatImid(), 2);
                    }
                }
            };

            String titleText = context.getResources().getString(R.string.voice_call);
            String[] subButton = new String[]{
                    context.getResources().getString(R.string.voice_call_reply)};

            DialogManager.getInstance().showListDialog(context, titleText, subButton, itemsOnClick);
        }
    }
}

/*
 * Adds the message's content as a custom face through CustomFaceManager, showing a loading
 * indicator on the chat list's UI controller. When the callback arrives, the indicator is replaced
 * with a success, duplicate, limit or failure text.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.widget.ChatListView;

/**
 * 表情项-添加自定义表情动作
 *
 */
public class AddCfaceAction implements ChatItemAction {

    @NonNull
    final Context context;

    @NonNull
    final ChatListView chatListView;

    @NonNull
    private final ChatInformation chatInformation;

    public AddCfaceAction(@NonNull final Context context,
                          @NonNull final ChatInformation ci,
                          @NonNull final ChatListView cl) {
        this.context = context;
        this.chatInformation = ci;
        this.chatListView = cl;
    }

    @Override
    public void onClick() {
        // The add request is started before the loading indicator, and each callback ends it with
        // dismissCommonLoading and a result text.
        CustomFaceManager.getInstance().addCustomFace(chatInformation, new CustomFaceManager.CfaceAddCallback() {
            @Override
            public void onSuccess() {
                if (chatListView != null && chatListView.getUiController() != null) {
                    chatListView.getUiController().dismissCommonLoading(
                            context.getString(R.string.cface_add_loading_suc));
                }
            }

            @Override
            public void onFailure(int resultCode) {
                if (chatListView != null && chatListView.getUiController() != null) {
                    // Result codes 200 and 201 each get their own text, and any other code falls
                    // through to the generic failure text.
                    if (resultCode == 200) {
                        chatListView.getUiController()
                                .dismissCommonLoading(context.getString(R.string.cface_add_duplicate));
                    } else if (resultCode == 201) {
                        chatListView.getUiController()
                                .dismissCommonLoading(context.getString(R.string.cface_max_add_limit));
                    } else {
                        chatListView.getUiController()
                                .dismissCommonLoading(context.getString(R.string.cface_add_loading_fail));
                    }
                }
            }
        });
        // Each UI call checks getUiController() again and is skipped when it returns null.
        if (chatListView != null && chatListView.getUiController() != null) {
            chatListView.getUiController().startCommonLoading(context.getString(R.string.cface_add_loading_msg));
        }
    }
}

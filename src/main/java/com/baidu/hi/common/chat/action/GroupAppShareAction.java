/*
 * Shares one message to a group app through GroupAppManager, wrapped in a one-element array, with
 * the source tag "dialog_msg" and the stored position.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;

public class GroupAppShareAction implements ChatItemAction {

    private final Context mContext;
    private final GroupApp groupApp;
    private final ChatInformation chatInformation;
    private final int position;


    /**
     * This constructor is package-private, so only code in this package can create the action.
     */
    GroupAppShareAction(Context context, GroupApp _groupApp, ChatInformation ci, int pos) {
        mContext = context;
        groupApp = _groupApp;
        chatInformation = ci;
        position = pos;
    }

    @Override
    public void onClick() {
        GroupAppManager.getInstance().shareMessages(mContext, groupApp, new ChatInformation[]{chatInformation}, "dialog_msg", position);
    }

}

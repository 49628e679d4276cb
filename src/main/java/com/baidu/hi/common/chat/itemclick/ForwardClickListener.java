/*
 * On click, asks MessageLogic to resend the read acknowledgement for the item's receipt message;
 * ChatItemClickBinder binds it for display type 54.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.MessageLogic;

class ForwardClickListener extends BaseItemClickListener {
    ForwardClickListener(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View v) {
        MessageLogic.getInstance().resendReceiptMsgReadAck(chatInformation);
    }
}

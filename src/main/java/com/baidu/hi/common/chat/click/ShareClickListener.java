package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.ContentClickHandler;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.utils.KickOutUtil;

class ShareClickListener extends ChatItemClickListener {
    ShareClickListener(Context context, BaseChatListItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public void onClick(View view) {
        // The cast throws if getShareMessage returns anything other than a ShareContent. A null
        // message does nothing.
        ShareContent sharedMsg = (ShareContent) chatInformation.getShareMessage();
        if (sharedMsg != null) {
            // Reports a user action before the shared content is handled.
            KickOutUtil.onUserAction();
            ContentClickHandler contentClickHandler = new ContentClickHandler(context);
            contentClickHandler.handleContentClick(sharedMsg);
        }
    }
}

/*
 * Opens what a shared-content chat message points to when the row is tapped. It reads the
 * ShareMessage from the chatInformation the base class captured, so the item passed in must be
 * non-null.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.ChatItemShareHandler;
import com.baidu.hi.common.chat.listitem.ContentClickHandler;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.utils.KickOutUtil;

class ShareClickListener extends ChatItemClickListener {
    ShareClickListener(Context context, BaseChatListItem chatItem) {
        super(context, chatItem);
    }

    @Override
    public void onClick(View view) {
        // A card (ShareContent) opens its person, group or account; another share (a web page or an
        // enterprise app) opens its link. A null message does nothing.
        ShareMessage shared = chatInformation.getShareMessage();
        // A non-card share passes the message key, type, link, body and app id on to
        // ChatItemShareHandler.
        if (shared != null && !(shared instanceof ShareContent)) {
            new ChatItemShareHandler().handleShareUrl(context, chatInformation.getMsgKeyOne(), chatInformation.getMsgType(),
                    shared.getLink(), chatInformation.getMsgBody(), shared.getAppId());
        } else if (shared != null) {
            ShareContent sharedMsg = (ShareContent) shared;
            // A card click first records user activity through KickOutUtil, then a new
            // ContentClickHandler opens the card.
            KickOutUtil.onUserAction();
            ContentClickHandler contentClickHandler = new ContentClickHandler(context);
            contentClickHandler.handleContentClick(sharedMsg);
        }
    }
}

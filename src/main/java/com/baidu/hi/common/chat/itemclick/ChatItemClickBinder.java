/*
 * Picks the click listener for a chat list item's view from the message's display type and
 * installs it. The type is read once in the constructor. bindClickListener maps it to one of
 * several resend, forward or file listeners, and for some types also checks the sub-type or the
 * share content. Types with no match leave the listener null, and it is still set on the view,
 * replacing any listener the view had before.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.share.ContentType;

public class ChatItemClickBinder {
    private final Context context;
    private final BaseChatListItem listItem;
    private final View view;
    private final int msgType;

    public ChatItemClickBinder(Context context, BaseChatListItem listItem, View view) {
        this.context = context;
        this.listItem = listItem;
        this.view = view;
        this.msgType = listItem.getChatInformation().getDisplayMsgType();
    }

    public void bindClickListener() {
        BaseItemClickListener clickListener = null;

        // TextResendClickListener re-checks the type on confirm and resends only its own list of
        // types, so any type routed to it here must be added there too.
        switch (msgType) {
            case 3:
                clickListener = new ImageResendClickListener(context, listItem);
                break;
            case 8:
                clickListener = new AudioResendClickListener(context, listItem);
                break;
            case 54:
                clickListener = new ForwardClickListener(context, listItem);
                break;
            case 2:
            case 18:
            case 30:
            case 36:
            case 55:
            case 56:
            case 72:
                clickListener = new TextResendClickListener(context, listItem);
                break;
            case 14:
                ShareMessage shareMessage = listItem.getChatInformation().getShareMessage();
                // Only a share whose content type is WEB gets the share listener; a missing share
                // message or any other content type falls back to the text listener.
                if (shareMessage == null || shareMessage.getContentType() == null
                        || shareMessage.getContentType() != ContentType.WEB) {
                    clickListener = new TextResendClickListener(context, listItem);
                } else {
                    clickListener = new ShareResendClickListener(context, listItem);
                }
                break;
            case 28:
                // The body is parsed and stored on the message so ShareResendClickListener can
                // read it later. If parsing returns null, no listener is bound.
                ShareContent shareContent = ShareContent.parse(listItem.getChatInformation().getMsgBody());
                if (shareContent != null) {
                    listItem.getChatInformation().setShareMessage(shareContent);
                    ContentType type = shareContent.getContentType();
                    // Images go to the image listener, name-card and contact kinds go to the share
                    // listener, and every other kind goes to the text listener.
                    switch(type) {
                        case IMAGE:
                            clickListener = new ImageResendClickListener(context, listItem);
                            break;
                        case NAMECARDERROR:
                        case PHONE_CONTACT:
                        case VCARDPUBLIC:
                        case VCARDFRIEND:
                        case VCARDGROUP:
                        case VCARDTOPIC:
                            clickListener = new ShareResendClickListener(context, listItem);
                            break;
                        default:
                            clickListener = new TextResendClickListener(context, listItem);
                            break;
                    }
                }
                break;
            case 34:
                clickListener = new ResendMessageClick(context, listItem);
                break;
            case 38:
                clickListener = new FileResendClickListener(context, listItem);
                break;
            case 52:
                clickListener = new FileDetailClickListener(context, listItem);
                break;
            case 46:
                clickListener = new ResendVideoClick(context, listItem);
                break;
            case 61:
                // Types 61, 70 and 76 get the text listener only with sub-types 3, 1 and 4, the
                // same pairs TextResendClickListener accepts; other sub-types bind null.
                if (listItem.getChatInformation().getSubType() == 3L) {
                    clickListener = new TextResendClickListener(context, listItem);
                }
                break;
            case 70:
                if (listItem.getChatInformation().getSubType() == 1L) {
                    clickListener = new TextResendClickListener(context, listItem);
                }
                break;
            case 76:
                if (listItem.getChatInformation().getSubType() == 4L) {
                    clickListener = new TextResendClickListener(context, listItem);
                }
                break;
            default:
                break;
        }
        // A null view skips binding.
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }
}

/*
 * Picks one click listener for a chat row's content view from the message's display type, then
 * attaches it. Types the switch does not list leave whatever listener the view already had. Share,
 * task, call-record and text types get their own listener classes built from the context and the
 * row. File-share types run a new FileShareOpenAction on each tap. Sticker types open
 * ExpressionPreview with the view's size and centre, so the preview can grow from where the
 * sticker sits on screen.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.hi.activities.ExpressionPreview;
import com.baidu.hi.activities.album.BasePreviewImageDetails;

import com.baidu.hi.common.chat.action.FileShareOpenAction;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;

/**
 * 按消息的显示类型给消息内容绑定点击: 分享打开分享的内容, 待办打开待办, 通话记录再拨, 文字分单击和双击, 文件打开文件页,
 * 表情 (30 我发的, 31/32 收到的) 从它所在的位置放大到表情预览.
 */
public class ChatItemBinder {
    private final Context context;
    private final BaseChatListItem listItem;

    public ChatItemBinder(Context context, BaseChatListItem listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    public void bind(View contentView) {
        View.OnClickListener listener;
        // The display type is read on every bind, so a row that is rebound with a message of
        // another type gets the matching listener.
        switch (listItem.getChatInformation().getDisplayMsgType()) {
            case 13:
            case 14:
            case 15:
            case 27:
            case 28:
            case 29:
                listener = new ShareClickListener(context, listItem);
                break;
            case 33:
            case 34:
                listener = new TaskClickListener(context, listItem);
                break;
            case 39:
            case 40:
            case 41:
                listener = new VoiceCallClickListener(context, listItem);
                break;
            case 0:
            case 4:
                listener = new LeftTextClickListener(context, listItem);
                break;
            case 37:
            case 38:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat information and list view are read from the row at tap time,
                        // not when the listener is built.
                        new FileShareOpenAction(context, listItem.getChatInformation(), listItem.getChatListView()).onClick();
                    }
                };
                break;
            case 30:
            case 31:
            case 32:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's size goes out as a fraction of the screen and its centre in
                        // screen pixels. For example, a 270×180 view at (100, 500) on a 1080×1920
                        // screen gives FROMX 0.25, FROMY 0.09375, OFFSETX 235 and OFFSETY 590.
                        int[] at = new int[2];
                        v.getLocationOnScreen(at);
                        DisplayMetrics screen = context.getResources().getDisplayMetrics();
                        Intent intent = new Intent(context, ExpressionPreview.class);
                        intent.putExtra(ExpressionPreview.KEY_CHAT_INFORMATION_OBJECT, listItem.getChatInformation());
                        intent.putExtra(BasePreviewImageDetails.FROMX, (float) v.getWidth() / screen.widthPixels);
                        intent.putExtra(BasePreviewImageDetails.FROMY, (float) v.getHeight() / screen.heightPixels);
                        intent.putExtra(BasePreviewImageDetails.OFFSETX, at[0] + v.getWidth() / 2f);
                        intent.putExtra(BasePreviewImageDetails.OFFSETY, at[1] + v.getHeight() / 2f);
                        context.startActivity(intent);
                    }
                };
                break;
            default:
                listener = null;
                break;
        }
        // For unlisted types no call is made at all, since passing null to setOnClickListener
        // would clear an earlier listener.
        if (listener != null) {
            contentView.setOnClickListener(listener);
        }
    }
}

/*
 * Picks one long-click handler for a chat row's bubble from the row's class and its message's
 * display type, then installs it on the bubble view. The constructor only stores the context, row
 * and bubble; bindLongClickListener does all the work. It can be called again to swap the handler,
 * since a view keeps only the last long-click listener set on it.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.BoothCardListItem;
import com.baidu.hi.common.chat.listitem.ChatLeftAudioItem;
import com.baidu.hi.common.chat.listitem.ChatLeftGifItem;
import com.baidu.hi.common.chat.listitem.ChatLeftTodoItem;
import com.baidu.hi.common.chat.listitem.ChatLeftVcardItem;
import com.baidu.hi.common.chat.listitem.ChatLeftVoiceItem;
import com.baidu.hi.common.chat.listitem.RightShareListItem;
import com.baidu.hi.common.chat.listitem.RightSoundItem;
import com.baidu.hi.common.chat.listitem.RightTodoListItem;
import com.baidu.hi.common.chat.listitem.RightVcardListItem;
import com.baidu.hi.common.chat.listitem.RightVideoListItem;
import com.baidu.hi.common.chat.listitem.TranslatableMessageItem;
import com.baidu.hi.common.chat.listitem.TranslatableTextItem;

/**
 * 按消息行的种类给气泡绑定长按菜单: 语音用语音消息菜单, 显示类型 39/40 用只有删除和更多的菜单, 文字可选中, 名片、分享、待办、
 * 视频 (发出的和收到的)、表情各有自己的菜单, 其他用消息菜单 (转发、回复、撤回、删除、更多).
 */
public class ChatItemActions {
    private final Context context;
    private final BaseChatListItem listItem;
    private final View bubbleView;

    public ChatItemActions(Context context, BaseChatListItem listItem, View bubbleView) {
        this.context = context;
        this.listItem = listItem;
        this.bubbleView = bubbleView;
    }

    /**
     * The checks run top to bottom and the first match wins, so a row that fits several cases gets
     * the earliest one; reordering them changes which menu a row shows.
     */
    public void bindLongClickListener() {
        ChatLongClick longClick;
        int displayType = listItem.getChatInformation().getDisplayMsgType();
        // Voice and audio rows are tested before the display type, so such a row keeps
        // MessageLongClick even when its display type is 39 or 40.
        if (listItem instanceof RightSoundItem || listItem instanceof ChatLeftVoiceItem || listItem instanceof ChatLeftAudioItem) {
            longClick = new MessageLongClick(context, listItem);
        } else if (displayType == 39 || displayType == 40) {
            longClick = new ReportTypeOnLongClick(context, listItem);
        } else if (listItem instanceof TranslatableTextItem || listItem instanceof TranslatableMessageItem) {
            longClick = new SelectableTextLongClick(context, listItem);
        } else if (listItem instanceof RightVcardListItem) {
            longClick = new RightVcardLongClick(context, listItem);
        } else if (listItem instanceof ChatLeftVcardItem) {
            longClick = new LeftVcardOnLongClick(context, listItem);
        } else if (listItem instanceof RightShareListItem) {
            longClick = new RightShareOnLongClick(context, listItem);
        } else if (listItem instanceof RightTodoListItem || listItem instanceof ChatLeftTodoItem) {
            longClick = new RightTodoLongClick(context, listItem);
        } else if (listItem instanceof BoothCardListItem) {
            longClick = new BoothCardLongClick(context, listItem);
        } else if (listItem instanceof RightVideoListItem) {
            // The message's in/out flag decides: true gives VideoLongClick, false gives
            // VideoOnLongClick.
            longClick = listItem.getChatInformation().isMsgInOut() ? new VideoLongClick(context, listItem)
                    : new VideoOnLongClick(context, listItem);
        } else if (listItem instanceof ChatLeftGifItem) {
            longClick = new RemoteGifOnLongClick(context, listItem);
        } else {
            longClick = new PlainMessageLongClick(context, listItem);
        }
        bubbleView.setOnLongClickListener(longClick);
    }
}

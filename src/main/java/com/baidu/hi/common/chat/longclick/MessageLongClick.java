/*
 * Builds the long-press menu for a voice message in a fixed order: forward, headset or speaker,
 * transform, copy, recall and reply, to-do, delete and more, then a placeholder. Each entry is
 * gated by checks on the message and its AudioObject. A pick is reported under 8 and runs the
 * action built for its type.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;

/**
 * 长按语音消息
 */
class MessageLongClick extends ChatLongClick {

    public MessageLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        super.onLongClick(v);

        MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);
        // recall
        boolean canRecall = chatInformation.isNotSpecialMsg() && chatInformation.isType8() && chatInformation.isSendSucceeded();

        // A message whose getMsgType() is 7 never gets the forward entry or the transform entry
        // below.
        if (chatInformation.getMsgType() != 7) {
            if (chatInformation.isType7() || chatInformation.isType9() || (chatInformation.isType8() && chatInformation.isSendSucceeded())) {
                menuBuilder.addForwardAlt();
            }
        }

        // An output mode of 0 adds the headset entry and any other value the speaker entry, so
        // exactly one of the two is added.
        if (AccountManager.getInstance().getAudioOutputMode() == 0) {
            menuBuilder.addHeadset();
        } else {
            menuBuilder.addSpeaker();
        }

        AudioObject audioObject = chatInformation.getAudioObject();
        if (chatInformation.getMsgType() != 7 && audioObject != null && !audioObject.hasTransformedText()) {
            // Transform is offered only when the language_tag string resource equals "zh" and the
            // audio has no transformed text yet; once text exists, Copy and To-do are added
            // instead.
            if ("zh".equals(context.getResources().getString(R.string.language_tag))) {
                menuBuilder.addTransform();
            }
        }

        if (audioObject != null && audioObject.hasTransformedText()) {
            menuBuilder.addCopy();
        }
        // Recall is added under the same condition in both branches; only non-special messages
        // also get Reply.
        if (chatInformation.isNotSpecialMsg()) {
            if (canRecall) {
                menuBuilder.addRecall();
            }
            menuBuilder.addReply();
        } else if (canRecall) {
            menuBuilder.addRecall();
        }

        if (audioObject != null && audioObject.hasTransformedText()) {
            menuBuilder.addTodo();

        }

        // Delete needs isType7 or isSendable, and both Delete and More are limited to non-special
        // messages.
        if (chatInformation.isNotSpecialMsg()) {
            if (chatInformation.isType7() || chatInformation.isSendable()) {
                menuBuilder.addDelete();
            }
            menuBuilder.addMore();
        }

        menuBuilder.addPlaceholder();

        final String[] menuTitles = menuBuilder.getTitles();
        final Integer[] menuTypes = menuBuilder.getTypes();
        final Integer[] menuIds = menuBuilder.getIds();

        PopupManager.getInstance().showPopupMenu(
                context, v,
                listItem.getChatListView(),
                menuTitles, menuIds,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        BusinessReport.report(8, menuTypes[position], 0);
                        // This passes the item's current list position, unlike the other
                        // long-click handlers.
                        new ChatActionBuilder().chooseIndexedAction(menuTypes[position], context, listItem, listItem.getPosition()).onClick();
                    }
                });

        return true;
    }


}

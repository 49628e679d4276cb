/*
 * Drives the menus for text messages that support selection. A long press or select-all shows a
 * whole-message menu anchored on the item's translation container, which is found by casting the
 * item to TranslatableMessageItem or else TranslatableTextItem. A finished selection shows either
 * that menu or a selection-only menu anchored on the selection wrapper, and selection updates or
 * its end dismiss any popup. Each showing path first checks FontSizeManager's menu-disabled flag.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.common.chat.listitem.TranslatableMessageItem;
import com.baidu.hi.common.chat.listitem.TranslatableTextItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.FontSizeManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.SelectableTextViewWrapper;

/**
 * 长按文本消息及文本选择
 */
class SelectableTextLongClick extends ChatLongClick implements SelectableTextViewWrapper.SelectionListener {

    SelectableTextLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    /**
     * 长按消息
     */
    @Override
    public boolean onLongClick(final View view) {
        // The base setup is not called here, so an active selection is not stopped first; after
        // the menu is shown, false leaves the press unconsumed, and with menus disabled nothing is
        // shown, touched stays unset and true is returned.
        String text = chatInformation.getPlainText();
        LogUtil.d("TextOnLongClick", "SplitMsg::ViewGroup::onLongClick ");
        if (!FontSizeManager.getInstance().isMenuDisabled()) {
            if (listItem instanceof TranslatableMessageItem) {
                showPopupMenu(text, chatInformation, listItem, ((TranslatableMessageItem) listItem).getTranslationContainer(), true);
            } else {
                showPopupMenu(text, chatInformation, listItem, ((TranslatableTextItem) listItem).getTranslationContainer(), true);
            }
            listItem.setTouched(true);
            return false;
        }
        return true;
    }

    /**
     * Starts with Forward, Copy and, for non-special messages, Reply. With isChoose, that builder
     * goes to ChatManager.buildMenu and its result is used; without it, buildSelectionMenu's
     * result replaces the builder, so the first entries are not used.
     */
    private void showPopupMenu(final String text, final ChatInformation chatInformation, final BaseChatListItem chatListItem, final View view, boolean isChoose) {
        MessageMenuBuilder menuColecction = new MessageMenuBuilder(context);
        // Captured by the anonymous listener below.
        final boolean choose = isChoose;
        menuColecction.addForwardAlt().addCopy();
        if (chatInformation.isNotSpecialMsg()) {
            menuColecction.addReply();
        }
        // 生成menu数据
        if (isChoose) {
            menuColecction = ChatManager.getInstance().buildMenu(context, chatInformation, menuColecction, false);
        } else {
            menuColecction = ChatManager.getInstance().buildSelectionMenu(context);
        }

        final String[] menuTitles = menuColecction.getTitles();
        final Integer[] menuTypes = menuColecction.getTypes();
        // Values are read alongside titles and types because a value can be a GroupApp, which
        // takes its own dispatch path.
        final Object[] menuValues = menuColecction.getValues();
        final Integer[] menuIds = menuColecction.getIds();

        PopupManager.getInstance().showPopupMenu(
                context, view,
                chatListItem.getChatListView(),
                menuTitles, menuIds,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        BusinessReport.report(1, menuTypes[position], 0);
                        // On every pick the selection is stopped before any action runs.
                        SelectableTextViewWrapper.stopSelectAction();

                        // Dispatch order: a GroupApp value takes precedence over choose; otherwise
                        // a whole-message menu calls chooseAction with the text and true, and a
                        // selection menu builds the action around the anchor view if it is a
                        // SelectableTextViewWrapper, else null, passing false.
                        if (menuValues[position] instanceof GroupApp) {
                            new ChatActionBuilder().chooseGroupAppAction(
                                    menuTypes[position],
                                    context,
                                    chatListItem,
                                    (GroupApp) menuValues[position]).onClick();
                        } else if (choose) {
                            new ChatActionBuilder().chooseAction(
                                    menuTypes[position],
                                    context,
                                    chatListItem,
                                    text,
                                    true).onClick();
                        } else {
                            new ChatActionBuilder(view instanceof SelectableTextViewWrapper
                                    ? (SelectableTextViewWrapper) view : null).chooseAction(
                                    menuTypes[position],
                                    context,
                                    chatListItem,
                                    text,
                                    false).onClick();
                        }
                    }
                });
    }

    @Override
    public void onSelectAll(final SelectableTextViewWrapper wrapper) {
        // Closes any popup, shows the whole-message menu with the full plain text, and clears
        // touched rather than setting it.
        PopupManager.getInstance().dismiss();
        String text = chatInformation.getPlainText();
        LogUtil.d("TextOnLongClick", "SplitMsg::ViewGroup::onStartSelection ");
        if (!FontSizeManager.getInstance().isMenuDisabled()) {
            if (listItem instanceof TranslatableMessageItem) {
                showPopupMenu(text, chatInformation, listItem, ((TranslatableMessageItem) listItem).getTranslationContainer(), true);
            } else {
                showPopupMenu(text, chatInformation, listItem, ((TranslatableTextItem) listItem).getTranslationContainer(), true);
            }
            listItem.setTouched(false);
        }
    }

    @Override
    public void onSelectionUpdated(SelectableTextViewWrapper wrapper) {
        LogUtil.d("TextOnLongClick", "SplitMsg::ViewGroup::onUpdateSelection ");
        // Each selection change closes any open menu and shows none.
        PopupManager.getInstance().dismiss();
    }

    @Override
    public void onTextSelected(final SelectableTextViewWrapper wrapper, final String selectedText, boolean atAll) {
        LogUtil.d("TextOnLongClick", "SplitMsg::ViewGroup::onEndSelectingText ");
        if (!FontSizeManager.getInstance().isMenuDisabled()) {
            // A selection covering everything shows the whole-message menu for the selected text
            // on the translation container; a partial one gets the selection-only menu anchored on
            // the wrapper.
            if (atAll) {
                if (listItem instanceof TranslatableMessageItem) {
                    showPopupMenu(selectedText, chatInformation, listItem, ((TranslatableMessageItem) listItem).getTranslationContainer(), true);
                } else {
                    showPopupMenu(selectedText, chatInformation, listItem, ((TranslatableTextItem) listItem).getTranslationContainer(), true);
                }
            } else {
                showPopupMenu(selectedText, chatInformation, listItem, wrapper, false);
            }
            listItem.setTouched(false);
        }
    }

    @Override
    public void onSelectionEnded(SelectableTextViewWrapper wrapper, String selectedText) {
        LogUtil.d("TextOnLongClick", "SplitMsg::ViewGroup::onStopSelectingText ");
        // Clears touched and closes any popup, whatever selectedText holds.
        listItem.setTouched(false);
        PopupManager.getInstance().dismiss();
    }
}

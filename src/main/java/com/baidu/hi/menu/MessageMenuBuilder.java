/*
 * Collects the items of a message long-press menu in order and hands them out as parallel arrays.
 * Most add methods append one MenuItem with a numeric type, a title from string resources and an
 * icon resource, then return the builder so calls can be chained; the call order becomes the menu
 * order. Topic and print items are instead inserted at positions computed from the items already
 * added, so they must be called after those items. The getters all read the same list, so index i
 * in each array describes the same item.
 */
package com.baidu.hi.menu;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.MenuItem;
import com.baidu.hi.group.bean.GroupApp;

import java.util.LinkedList;
import java.util.List;

/**
 * 消息长按菜单构建助手
 */
public class MessageMenuBuilder {

    /**
     * Used only to resolve title strings in addMenuItem.
     */
    private final Context context;

    /**
     * Shared by every add method and every getter, and never cleared, so one builder yields one
     * menu.
     */
    private final List<MenuItem> items = new LinkedList<>();

    public MessageMenuBuilder(Context context) {
        this.context = context;
    }

    /**
     * Inserts at index at and shifts later items down. at must lie between 0 and the current size,
     * or LinkedList.add throws IndexOutOfBoundsException. The value is stored as given, such as
     * the app a topic or print item belongs to.
     */
    private MessageMenuBuilder addItemAt(int at, int id, String text, @DrawableRes int iconResId, Object value) {
        MenuItem menuItem = new MenuItem();
        menuItem.setType(id);
        menuItem.setTitle(text);
        menuItem.setIcon(iconResId);
        menuItem.setValue(value);
        items.add(at, menuItem);
        return this;
    }

    /**
     * Same as addItemAt but appends to the end; used when a print item's target index reaches the
     * end of the list.
     */
    private MessageMenuBuilder addItem(int id, String text, @DrawableRes int iconResId, Object value) {
        MenuItem menuItem = new MenuItem();
        menuItem.setType(id);
        menuItem.setTitle(text);
        menuItem.setIcon(iconResId);
        menuItem.setValue(value);
        items.add(menuItem);
        return this;
    }

    /**
     * Resource-backed items get an empty string as their value, so getValues returns "" for them.
     */
    private MessageMenuBuilder addMenuItem(int id, @StringRes int resId, @DrawableRes int iconResId) {
        String text = context.getResources().getString(resId);
        MenuItem menuItem = new MenuItem();
        menuItem.setType(id);
        menuItem.setTitle(text);
        menuItem.setIcon(iconResId);
        menuItem.setValue("");
        items.add(menuItem);
        return this;
    }

    /**
     * Forward entries share one title and icon but use distinct types (0, 35, 39, 29), as the copy
     * entries do (1, 28), so only the type tells them apart.
     */
    public MessageMenuBuilder addForward() {
        return addMenuItem(0, R.string.long_click_items_forward,
                R.drawable.long_click_menu_to_forward);
    }

    public MessageMenuBuilder addForwardSecondary() {
        return addMenuItem(35,
                R.string.long_click_items_forward, R.drawable.long_click_menu_to_forward);
    }

    public MessageMenuBuilder addForwardSpecial() {
        return addMenuItem(39, R.string.long_click_items_forward,
                R.drawable.long_click_menu_to_forward);
    }

    public MessageMenuBuilder addForwardAlt() {
        return addMenuItem(29,
                R.string.long_click_items_forward, R.drawable.long_click_menu_to_forward);
    }

    public MessageMenuBuilder addCopy() {
        return addMenuItem(1,
                R.string.long_click_items_copy, R.drawable.long_click_menu_copy);
    }

    public MessageMenuBuilder addSelectAll() {
        return addMenuItem(41,
                R.string.select_all_text, R.drawable.long_click_menu_select_all_text);
    }

    public MessageMenuBuilder addCopyAlt() {
        return addMenuItem(28,
                R.string.long_click_items_copy, R.drawable.long_click_menu_copy);
    }

    public MessageMenuBuilder addImageEdit() {
        return addMenuItem(36,
                R.string.chat_image_edit, R.drawable.long_click_menu_img_edit);
    }

    public MessageMenuBuilder addRecall() {
        return addMenuItem(2,
                R.string.long_click_items_recall, R.drawable.long_click_menu_recall);
    }

    public MessageMenuBuilder addReply() {
        return addMenuItem(3,
                R.string.long_click_items_reply, R.drawable.long_click_menu_replay);
    }

    public MessageMenuBuilder addTranslate() {
        return addMenuItem(31,
                R.string.long_click_items_translate, R.drawable.long_click_menu_to_translate);
    }

    public MessageMenuBuilder addTodo() {
        return addMenuItem(37,
                R.string.todo, R.drawable.long_click_menu_to_todo);
    }

    public MessageMenuBuilder addOriginal() {
        return addMenuItem(32,
                R.string.long_click_items_original, R.drawable.long_click_menu_to_original);
    }

    public MessageMenuBuilder addHeadset() {
        return addMenuItem(4,
                R.string.long_click_items_headset, R.drawable.long_click_menu_to_headset);
    }

    public MessageMenuBuilder addSpeaker() {
        return addMenuItem(5,
                R.string.long_click_items_speaker, R.drawable.long_click_menu_to_speaker);
    }

    public MessageMenuBuilder addTransform() {
        return addMenuItem(6,
                R.string.long_click_items_transform, R.drawable.long_click_menu_to_transform);
    }

    public MessageMenuBuilder addSave() {
        return addMenuItem(12,
                R.string.long_click_items_save, R.drawable.long_click_menu_save);
    }

    public MessageMenuBuilder addMail() {
        // An icon id of 0 is stored for this entry, as it is for the other text-only entries that
        // follow.
        return addMenuItem(13,
                R.string.long_click_items_mail, 0);
    }

    public MessageMenuBuilder addCall() {
        return addMenuItem(15,
                R.string.long_click_items_call, 0);
    }

    public MessageMenuBuilder addShortMessage() {
        return addMenuItem(16,
                R.string.long_click_items_short_msg, 0);
    }

    public MessageMenuBuilder addExport() {
        return addMenuItem(17,
                R.string.long_click_items_export, 0);
    }

    public MessageMenuBuilder addStickOnTop() {
        return addMenuItem(18,
                R.string.msg_conversation_sticky_on_top, 0);
    }

    public MessageMenuBuilder addCancelTop() {
        return addMenuItem(19,
                R.string.msg_conversation_cancel_top, 0);
    }

    public MessageMenuBuilder addRemoveConversation() {
        return addMenuItem(20,
                R.string.msg_remove_conversation, 0);
    }

    public MessageMenuBuilder addReadAck() {
        return addMenuItem(26,
                R.string.long_click_read_ack, 0);
    }

    public MessageMenuBuilder addMarkUnread() {
        return addMenuItem(30,
                R.string.long_click_unread, 0);
    }

    public MessageMenuBuilder addDelete() {
        return addMenuItem(21,
                R.string.long_click_items_delete, R.drawable.long_click_menu_delete);
    }

    public MessageMenuBuilder addMore() {
        return addMenuItem(23,
                R.string.long_click_items_more, R.drawable.long_click_menu_more);
    }

    public MessageMenuBuilder addForwardToCloud() {
        return addMenuItem(25,
                R.string.long_click_items_forward_to_cloud, R.drawable.long_click_menu_to_cloud);
    }

    public MessageMenuBuilder addCface() {
        return addMenuItem(24,
                R.string.long_click_items_cface, R.drawable.long_click_menu_cface);
    }

    /**
     * The type is position + 10000; for example, position 2 gives type 10002, well above the fixed
     * types used by the other add methods.
     */
    public MessageMenuBuilder addTopicItem(String title, GroupApp app, int position) {
        // A position of 0 or below adds nothing.
        if (position > 0) {
            // When position is below the current size, the item goes one slot before it; with 5
            // items and position 2 it lands at index 1.
            if (position < items.size()) {
                addItemAt(position - 1,
                        position + 10000,
                        title,
                        R.drawable.long_click_menu_to_topic,
                        app);
            } else {
                // A position at or past the size puts the item at the top, not at the end.
                addItemAt(0,
                        position + 10000,
                        title,
                        R.drawable.long_click_menu_to_topic,
                        app);
            }
        }
        return this;
    }

    /**
     * Inserts a print item relative to the item of type 3, or at the top if there is none.
     */
    public MessageMenuBuilder addPrintItem(String title, EappEntity app, int position) {
        // Looks for the first item of type 3, the entry addReply adds, and places the print item
        // position slots after it. For example, with the reply at index 2 and position 1, the item
        // lands at index 3 with type 51.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 3) {
                // position must keep i + position at 0 or above, or the insert throws. Reaching
                // the size sends the item to the append branch, which puts it where an insert at
                // that index would.
                if (i + position < items.size()) {
                    addItemAt(i + position,
                            position + 50,
                            title,
                            R.drawable.long_click_menu_to_print,
                            app);
                } else {
                    addItem(position + 50,
                            title,
                            R.drawable.long_click_menu_to_print,
                            app);
                }
                // Returning here means only the first type-3 item is used as the anchor.
                return this;
            }
        }
        // With no type-3 item present, the print item goes first.
        addItemAt(0,
                position + 50,
                title,
                R.drawable.long_click_menu_to_print,
                app);
        return this;
    }

    /**
     * Adds nothing; it only keeps a chain of calls intact.
     */
    public MessageMenuBuilder addPlaceholder() {
        return this;
    }

    public MessageMenuBuilder addNotes() {
        return addMenuItem(34,
                R.string.add_notes, R.drawable.long_click_menu_to_notes);
    }

    public MessageMenuBuilder addNoteShare() {
        return addMenuItem(38,
                R.string.note_share, 0);
    }

    public MessageMenuBuilder addNoteLocate() {
        return addMenuItem(40,
                R.string.note_locate_message, 0);
    }

    public MessageMenuBuilder addUnblock() {
        return addMenuItem(42,
                R.string.remove_from_blacklist, 0);
    }

    /**
     * Each getter builds a fresh array from the current items, so it reflects every add made
     * before the call.
     */
    public String[] getTitles() {
        String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            titles[i] = items.get(i).getTitle();
        }
        return titles;
    }

    /**
     * Returns each item's icon resource id; the types come from getTypes.
     */
    public Integer[] getIds() {
        Integer[] ids = new Integer[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).getIcon();
        }
        return ids;
    }

    /**
     * types[i] is the type of the entry whose title is titles[i] from getTitles.
     */
    public Integer[] getTypes() {
        Integer[] types = new Integer[items.size()];
        for (int i = 0; i < items.size(); i++) {
            types[i] = items.get(i).getType();
        }
        return types;
    }

    /**
     * Holds "" for resource-backed entries and the GroupApp or EappEntity for topic and print
     * entries.
     */
    public Object[] getValues() {
        Object[] objects = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            objects[i] = items.get(i).getValue();
        }
        return objects;
    }
}

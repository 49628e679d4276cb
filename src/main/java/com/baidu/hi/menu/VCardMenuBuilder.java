/*
 * Collects vCard menu entries as three parallel lists of titles, numeric ids and icon resources.
 * Chainable add methods fill the lists in call order, and getters hand them out as arrays. Every
 * add method appends to all three lists together, so index i in each getter's result describes the
 * same entry.
 */
package com.baidu.hi.menu;

import android.content.Context;

import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * VCard菜单构建助手
 */
public class VCardMenuBuilder {
    private final Context context;

    /**
     * The three lists stay the same length because each add method appends to every one of them
     * exactly once.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();
    private final List<Integer> iconIds = new ArrayList<>();

    public VCardMenuBuilder(Context context) {
        this.context = context;
    }

    public VCardMenuBuilder addConferenceRoom() {
        String title = context.getResources().getString(R.string.vcard_conferenceroom_service);
        // Titles are resolved from resources when the entry is added, so context must be usable at
        // that moment.
        ids.add(7);
        titles.add(title);
        iconIds.add(R.drawable.conferenceroom_service);
        return this;
    }

    public VCardMenuBuilder addReport() {
        String title = context.getResources().getString(R.string.vcard_report);
        ids.add(6);
        titles.add(title);
        iconIds.add(R.drawable.report_menu);
        return this;
    }

    public VCardMenuBuilder addShare() {
        String title = context.getResources().getString(R.string.vcard_share);
        ids.add(0);
        titles.add(title);
        iconIds.add(R.drawable.share_menu);
        return this;
    }

    public VCardMenuBuilder addEdit() {
        String title = context.getResources().getString(R.string.cface_manage_edit);
        ids.add(8);
        titles.add(title);
        iconIds.add(R.drawable.public_menu_edit);
        return this;
    }

    public VCardMenuBuilder addDeleteFriend() {
        String title = context.getResources().getString(R.string.vcard_delete);
        // Id 3 is also used by addDeleteButton, which shows a different title with the same icon.
        ids.add(3);
        titles.add(title);
        iconIds.add(R.drawable.menu_delete_friend);
        return this;
    }

    public VCardMenuBuilder addGroupMember() {
        String title = context.getResources().getString(R.string.vcard_add_group_member);
        // Id 9 is shared with addToBlacklist, so the id alone does not tell these two entries
        // apart.
        ids.add(9);
        titles.add(title);
        iconIds.add(R.drawable.menu_add_group_member);
        return this;
    }

    public VCardMenuBuilder deleteGroupMember() {
        String title = context.getResources().getString(R.string.vcard_delete_group_member);
        // Id 10 is shared with removeFromBlacklist, in the same way as id 9 above.
        ids.add(10);
        titles.add(title);
        iconIds.add(R.drawable.menu_delete_friend);
        return this;
    }

    public VCardMenuBuilder addDeleteButton() {
        String title = context.getResources().getString(R.string.button_delete);
        ids.add(3);
        titles.add(title);
        iconIds.add(R.drawable.menu_delete_friend);
        return this;
    }

    public VCardMenuBuilder addExport() {
        String title = context.getResources().getString(R.string.vcard_export);
        ids.add(4);
        titles.add(title);
        iconIds.add(R.drawable.menu_save_card);
        return this;
    }

    public VCardMenuBuilder addToBlacklist() {
        String title = context.getResources().getString(R.string.add_to_blacklist);
        ids.add(9);
        titles.add(title);
        iconIds.add(R.drawable.menu_block_friend);
        return this;
    }

    public VCardMenuBuilder removeFromBlacklist() {
        String title = context.getResources().getString(R.string.remove_from_blacklist);
        ids.add(10);
        titles.add(title);
        iconIds.add(R.drawable.menu_block_friend);
        return this;
    }

    public String[] getTitles() {
        // Passing an empty array lets toArray allocate a new array of the exact size.
        return titles.toArray(new String[]{});
    }

    public Integer[] getIds() {
        return ids.toArray(new Integer[]{});
    }

    /**
     * Unboxes each Integer into a primitive array, because iconIds holds boxed values.
     */
    public int[] getIconIds() {
        int[] iconIdsArray = new int[iconIds.size()];
        for (int i = 0; i < iconIds.size(); i++) {
            iconIdsArray[i] = iconIds.get(i);
        }
        return iconIdsArray;
    }
}

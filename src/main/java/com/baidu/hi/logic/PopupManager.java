package com.baidu.hi.logic;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.baidu.hi.widget.ChatListView;

/**
 * The menu that pops up over a long-pressed message. One menu at a time: showing a new one
 * closes the old one.
 */
public class PopupManager {

    private static final PopupManager instance = new PopupManager();
    private ListPopupWindow popup;

    public static PopupManager getInstance() {
        return instance;
    }

    /**
     * Shows titles under anchor, a message row of listView; a tap calls listener with the row's
     * position and ids[position] as its id, then closes the menu.
     */
    public void showPopupMenu(Context context, View anchor, ChatListView listView, String[] titles,
                              final Integer[] ids, final AdapterView.OnItemClickListener listener) {
        dismiss();
        final ListPopupWindow window = new ListPopupWindow(context);
        window.setAnchorView(anchor);
        window.setModal(true);
        window.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles) {
            @Override
            public long getItemId(int position) {
                return ids != null && position < ids.length ? ids[position] : position;
            }
        });
        window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                window.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup = window;
        window.show();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}

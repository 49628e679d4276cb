package com.baidu.hi.logic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.baidu.hi.common.PreferenceUtil;

/**
 * The drop-down menu of a title bar button: a row per title with its icon. One menu at a time.
 */
public class PopupMenuManager {

    private static final PopupMenuManager instance = new PopupMenuManager();
    private ListPopupWindow popup;

    public static PopupMenuManager getInstance() {
        return instance;
    }

    public void showPopupMenu(int rootId, View anchor, Context context, String[] titles, int[] icons,
                              AdapterView.OnItemClickListener listener) {
        showPopupMenu(rootId, anchor, context, titles, icons, null, listener);
    }

    /**
     * Shows the menu under anchor, which sits in the view rootId of the screen. flagKeys name, per
     * row, the preference that is 1 while the row is new; such a row gets a dot. A tap closes the
     * menu and calls listener.
     */
    public void showPopupMenu(int rootId, View anchor, Context context, String[] titles, final int[] icons,
                              final String[] flagKeys, final AdapterView.OnItemClickListener listener) {
        release();
        final ListPopupWindow window = new ListPopupWindow(context);
        window.setAnchorView(anchor);
        window.setModal(true);
        window.setContentWidth(anchor.getRootView().findViewById(rootId) != null
                ? anchor.getRootView().findViewById(rootId).getWidth() / 2 : ListPopupWindow.WRAP_CONTENT);
        window.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                int icon = icons != null && position < icons.length ? icons[position] : 0;
                row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                row.setCompoundDrawablePadding(row.getPaddingLeft());
                boolean isNew = flagKeys != null && position < flagKeys.length && flagKeys[position] != null
                        && PreferenceUtil.getInt(flagKeys[position], 0) == 1;
                row.setText(isNew ? getItem(position) + " \u2022" : getItem(position));
                return row;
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

    /**
     * Closes the menu and lets go of it (the screen is going away).
     */
    public void release() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}

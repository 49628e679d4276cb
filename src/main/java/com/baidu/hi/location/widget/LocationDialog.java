/*
 * Wraps a Dialog built from one layout whose title, message, list and button areas are shown or
 * hidden one at a time. The constructor inflates the layout and looks up every view once. After
 * that, each setter only changes text, listeners or visibility on those cached views. A setter
 * makes its area visible and the matching hide method sets it GONE. showList and showBottomArea
 * switch the lower part of the dialog between a list mode and a button mode.
 */
package com.baidu.hi.location.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.baiduhilocationlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationDialog {

    private View titleContainer;

    private View bottomContainer;

    private ListView listView;

    private TextView dialogTitle;

    private TextView dialogMsg;

    private Button dialogLeftBtn;

    private Button dialogRightBtn;

    private View messageContainer;

    private View topDivider;

    public Dialog dialog;

    /**
     * Creates the dialog with the library's dialog style and wires up its views at once, so every
     * setter can be called right after construction.
     */
    public LocationDialog(Context context) {
        dialog = new Dialog(context, R.style.hi_dialog_style);
        initView();
    }

    /**
     * Must run after setContentView so that findViewById can find the views; each lookup is cached
     * in a field, and the dialog starts cancelable.
     */
    private void initView() {
        dialog.setContentView(R.layout.location_dialog);
        dialog.setCancelable(true);
        dialog.closeOptionsMenu();
        dialogTitle = (TextView) dialog.findViewById(R.id.lib_dialog_title);
        dialogMsg = (TextView) dialog.findViewById(R.id.lib_dialog_msg);
        listView = (ListView) dialog.findViewById(R.id.lib_dialog_list);
        dialogLeftBtn = (Button) dialog.findViewById(R.id.lib_dialog_left_bt);
        dialogRightBtn = (Button) dialog.findViewById(R.id.lib_dialog_right_bt);
        titleContainer = dialog.findViewById(R.id.lib_dialog_top);
        messageContainer = dialog.findViewById(R.id.lib_dialog_middle);
        bottomContainer = dialog.findViewById(R.id.lib_dialog_bottom);
        topDivider = dialog.findViewById(R.id.lib_custom_template_top_line);
    }

    public void setTitle(String msg) {
        dialogTitle.setText(msg);
        titleContainer.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleContainer.setVisibility(View.GONE);
    }

    public void setMessage(String msg) {
        dialogMsg.setText(msg);
        messageContainer.setVisibility(View.VISIBLE);

    }

    public void hideMessage() {
        messageContainer.setVisibility(View.GONE);
    }

    public void setLeftButtonText(String msg) {
        dialogLeftBtn.setText(msg);
        dialogLeftBtn.setVisibility(View.VISIBLE);
    }

    public void hideLeftButton() {
        dialogLeftBtn.setVisibility(View.GONE);
    }

    public void hideRightButton() {
        dialogRightBtn.setVisibility(View.GONE);
    }

    public void setLeftButtonListener(View.OnClickListener listener) {
        dialogLeftBtn.setOnClickListener(listener);
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        dialogRightBtn.setOnClickListener(listener);
    }

    /**
     * Turns back-key cancel and cancel on outside touch on or off together; initView sets only
     * setCancelable(true).
     */
    public void setDismissable(boolean abled) {
        dialog.setCancelable(abled);
        dialog.setCanceledOnTouchOutside(abled);
    }

    /**
     * Items shown by showList and the adapter over them; each showList call replaces both.
     */
    List<String> list = null;
    ListAdapter listAdapter = null;

    /**
     * Switches to list mode: the message text and the bottom buttons are hidden and the list is
     * shown. Items are copied into a new ArrayList, so the adapter does not hold the caller's
     * array. Each row uses the library's context-menu item layout with its text view id.
     */
    public void showList(Context context, String[] items) {
        messageContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);

        dialogMsg.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);

        list = new ArrayList<>();
        list.addAll(Arrays.asList(items));
        listAdapter = new ArrayAdapter<String>(context, R.layout.location_context_menu_list_item, R.id.lib_context_menu_list_item, list);
        listView.setAdapter(listAdapter);

    }

    /**
     * Brings the buttons back and hides the list, but the message text stays GONE if showList hid
     * it, because setMessage only makes its container visible.
     */
    public void showBottomArea() {
        bottomContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Positions passed to the listener follow the order of the items given to showList.
     */
    public void setListItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

}

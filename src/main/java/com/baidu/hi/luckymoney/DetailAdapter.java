/*
 * Binds the taker rows made by DetailItemConverter to two-line list items: name and amount on the
 * first line, time taken on the second.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

/** The takers of an envelope: name and time, and the money each took. */
public class DetailAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty so that getCount works before setItems. setItems keeps the caller's list itself
     * and does not notify, so the owner must call notifyDataSetChanged for the list to redraw.
     */
    private List<DetailItemConverter.Item> items = new ArrayList<>();

    public DetailAdapter(Context context, ListView listView) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<DetailItemConverter.Item> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DetailItemConverter.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, and inflates a new one only otherwise.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        DetailItemConverter.Item item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.name + "  " + item.money);
        ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtil.formatTime(item.time, "MM-dd HH:mm"));
        return view;
    }
}

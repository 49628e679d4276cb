/*
 * Shows each Contact2 as one TextView row, using its display name or, when that is null or empty,
 * its nickname. The list given to the constructor is kept as passed, while setData keeps a copy of
 * its own.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.entity.Contact2;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of contacts (e.g. the blocked ones), one name per row.
 */
public class FriendListAdapter extends BaseAdapter {

    private final Context context;
    private List<Contact2> contacts;

    public FriendListAdapter(Context context, List<Contact2> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void setData(List<Contact2> contacts) {
        // A copy, so later changes to the caller's list do not reach the rows until setData runs
        // again.
        this.contacts = new ArrayList<>(contacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // contacts is null only when the constructor got null, and then the list shows no rows.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The contact's imId serves as the row id instead of the position.
        return contacts.get(position).imId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a TextView made here can be reused; any other recycled view is replaced by a new
        // one.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Contact2 contact = contacts.get(position);
        String name = contact.getDisplayName();
        row.setText(name == null || name.isEmpty() ? contact.nickname : name);
        return row;
    }
}

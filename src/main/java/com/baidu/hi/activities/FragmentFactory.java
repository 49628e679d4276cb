/*
 * Shows the followed contacts in a list placed inside a layout the caller chooses, and reads them
 * again from FollowManager each time the view is created. Set the header and listener before the
 * view is made. A tap is turned from a list position into a contact index, with the header
 * skipped, and passed on with its contact.
 */
package com.baidu.hi.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactListAdapter;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.FollowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list of the people the user follows (special follow), in the given layout, with an
 * optional header; a tap goes to the listener. The rows are those of ContactListAdapter.
 */
public class FragmentFactory extends Fragment {

    /**
     * Key for the layout id that onCreateView reads back, so the fragment must be created through
     * newInstance, the only place this argument is set.
     */
    private static final String KEY_LAYOUT = "layout";

    private ContactListAdapter.OnItemClickListener onItemClickListener;
    private boolean showHeader = true;
    /**
     * Backs both the adapter's rows and the tap mapping, so entry i is the contact shown in row i.
     */
    private final List<Contact2> contacts = new ArrayList<>();

    /**
     * @param layoutId     the fragment's layout
     * @param itemLayoutId the rows' layout, which ContactListAdapter fixes itself
     */
    public static FragmentFactory newInstance(int layoutId, int itemLayoutId) {
        FragmentFactory fragment = new FragmentFactory();
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnItemClickListener(ContactListAdapter.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a ViewGroup, since the list is added to it.
        ViewGroup root = (ViewGroup) inflater.inflate(getArguments().getInt(KEY_LAYOUT), container, false);
        ListView list = new ListView(inflater.getContext());
        if (showHeader) {
            TextView header = new TextView(inflater.getContext());
            header.setText(R.string.people_follow_title);
            // The header is added as not selectable, and a tap on it would give index -1 below,
            // which the guard drops.
            list.addHeaderView(header, null, false);
        }
        // Cleared first so that a recreated view does not add the followed contacts a second time.
        contacts.clear();
        contacts.addAll(FollowManager.getInstance().getFollowContacts());
        List<Long> ids = new ArrayList<>();
        Map<Long, String> names = new HashMap<>();
        // A repeated imId adds two ids but only one map entry, which holds the later contact's
        // name.
        for (Contact2 contact : contacts) {
            ids.add(contact.imId);
            names.put(contact.imId, contact.getDisplayName());
        }
        list.setAdapter(new ContactListAdapter(inflater.getContext(), ids, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the header shown, a tap at position 3 gives index 3 - 1 = 2, the third
                // contact.
                int index = position - ((ListView) parent).getHeaderViewsCount();
                if (onItemClickListener != null && index >= 0) {
                    onItemClickListener.onItemClick(index, contacts.get(index), view);
                }
            }
        });
        root.addView(list);
        return root;
    }
}

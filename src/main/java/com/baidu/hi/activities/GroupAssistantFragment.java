/*
 * Lists the groups whose scheme is 5 and rebuilds them from GroupLogic on each resume, with an
 * empty-state text when none are found. A tap opens that group's chat with an unread count of 0.
 * The groups list and the adapter are filled together, so list positions match indexes in groups.
 */
package com.baidu.hi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.GroupLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups folded into the group assistant (message scheme 5); a tap opens the group's chat.
 */
public class GroupAssistantFragment extends Fragment {

    /**
     * Runs parallel to the adapter's names: entry i is the group of row i, which the tap handler
     * depends on.
     */
    private final List<Group> groups = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView empty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.people_plain, container, false);
        empty = (TextView) view.findViewById(R.id.people_detail);
        ListView list = (ListView) view.findViewById(R.id.people_list);
        // Starts empty and is filled in onResume, which the fragment lifecycle runs after
        // onCreateView.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list has no header, so the position is the index into groups directly.
                Group group = groups.get(position);
                startActivity(new Intent().setClassName(v.getContext(), "com.baidu.hi.activities.Chat")
                        .putExtra("chatUserImid", group.id).putExtra("chat_intent_type", 2).putExtra("chat_unread_nums", 0));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are cleared before refilling, so returning to the fragment does not repeat groups.
        groups.clear();
        adapter.clear();
        for (Group group : GroupLogic.getInstance().queryValidGroups()) {
            if (group.scheme == 5) {
                groups.add(group);
                adapter.add(group.getDisplayName());
            }
        }
        // The empty text is cleared as soon as at least one group is found.
        empty.setText(groups.isEmpty() ? getString(R.string.people_assistant_empty) : "");
    }
}

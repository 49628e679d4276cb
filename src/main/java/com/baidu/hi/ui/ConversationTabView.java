/*
 * Shows the conversation list as a scrollable list of plain rows built in code, and opens the
 * matching screen on a tap. refresh copies ChatListCache's list into items, which the adapter
 * reads, so changes in the cache show only after refresh. Types 2 and 6 are treated as group
 * conversations and type 0 as the system messages row, both when naming a row and when opening it.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.cache.ChatListCache;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.IntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation tab of the main screen: one row per conversation of ChatListCache (name, last
 * message, unread count), newest first; a tap opens the chat (the system messages row: the verification box). refresh() reloads the rows (UI event 53).
 */
public class ConversationTabView extends ListView {

    /**
     * A snapshot of the cache taken in refresh; positions in the adapter and in the click listener
     * index this list.
     */
    private final List<Conversation> items = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Conversation getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            // A new row is built only when no recycled one is passed; recycled rows already hold
            // the two text views read below.
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setPadding(24, 24, 24, 24);
                // The weight of 1 with width 0 lets the name and message fill the row and pushes
                // the unread count to the right edge.
                row.addView(new TextView(parent.getContext()), new LinearLayout.LayoutParams(0,
                        LayoutParams.WRAP_CONTENT, 1f));
                row.addView(new TextView(parent.getContext()));
            }
            Conversation item = getItem(position);
            ((TextView) row.getChildAt(0)).setText(nameOf(item) + "\n" + (item.getMsgBody() == null ? "" : item.getMsgBody()));
            TextView unread = (TextView) row.getChildAt(1);
            unread.setText(String.valueOf(item.getUnreadCount()));
            // A count of 0 or less hides the badge; GONE also frees its space.
            unread.setVisibility(item.getUnreadCount() > 0 ? VISIBLE : GONE);
            return row;
        }
    };

    public ConversationTabView(Context context) {
        super(context);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation item = items.get(position);
                if (item.getType() == 0) {
                    // The system messages row opens the verification box.
                    IntentUtil.startActivity(getContext(), SystemMessage.class);
                    return;
                }
                // Group chats are opened by group id and others by the other side's uid, under the
                // same extra key; the type and unread count go along.
                boolean group = item.getType() == 2 || item.getType() == 6;
                IntentUtil.startActivity(getContext(), Chat.class, "chatUserImid", group ? item.getGid() : item.getOppositeUid(),
                        "chat_intent_type", item.getType(), "chat_unread_nums", item.getUnreadCount());
            }
        });
        refresh();
    }

    public void refresh() {
        items.clear();
        items.addAll(ChatListCache.getChatList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Prefers the live name from the group or contact managers, and falls back to the name stored
     * on the conversation when the group or contact is not found.
     */
    static String nameOf(Conversation item) {
        if (item.getType() == 0) {
            // The system messages row, titled as the box's notification is (its sender may be no contact).
            return HiApplication.context.getString(R.string.system_msg);
        }
        if (item.getType() == 2 || item.getType() == 6) {
            Group group = GroupLogic.getInstance().getGroup(item.getGid());
            return group != null ? group.getDisplayName() : item.getGroupName();
        }
        Contact2 contact = ContactManager3.getInstance().getContact(item.getOppositeUid());
        return contact != null ? contact.getDisplayName() : item.getOppositeDisplayName();
    }
}

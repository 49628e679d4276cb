package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactsSelectGroupLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the members of a group or topic to mention (@) in the message being written. Started
 * for a result by the draft with "key_imid", "key_chat_type", "isReceipt", "isFromIcon" and the
 * members already mentioned ("key_default_select_friends"); returns the picked imids under
 * "key_default_select_friends", with isReceipt and isFromIcon handed back.
 */
public class ContactsSelectGroupAt extends BaseActivity {

    /** The members of the chat last loaded by ContactsSelectGroupLogic.getGroupMemberSorts. */
    private static List<Contact2> members = new ArrayList<>();

    public static void setMembers(List<Contact2> list) {
        members = new ArrayList<>(list);
    }

    private final List<Contact2> shown = new ArrayList<>();
    private ListView list;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_at_title);
        long chatId = getIntent().getLongExtra("key_imid", 0L);
        int chatType = getIntent().getIntExtra("key_chat_type", 2);
        ContactsSelectGroupLogic.getInstance().getGroupMemberSorts(chatId, chatType);
        long me = AccountManager.getInstance().getCurrentImid();
        List<String> names = new ArrayList<>();
        for (Contact2 member : members) {
            if (member.imId != me) {
                shown.add(member);
                names.add(member.getDisplayName());
            }
        }
        list = (ListView) findViewById(R.id.people_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        long[] selected = getIntent().getLongArrayExtra("key_default_select_friends");
        if (selected != null) {
            for (int i = 0; i < shown.size(); i++) {
                for (long id : selected) {
                    if (shown.get(i).imId == id) {
                        list.setItemChecked(i, true);
                    }
                }
            }
        }
        Button done = new Button(this);
        done.setText(R.string.people_confirm);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        ((LinearLayout) findViewById(R.id.people_actions)).addView(done);
    }

    void finishWithSelection() {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            if (checked.get(i)) {
                ids.add(shown.get(i).imId);
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        Intent data = new Intent();
        data.putExtra("key_default_select_friends", result);
        data.putExtra("isReceipt", getIntent().getBooleanExtra("isReceipt", false));
        data.putExtra("isFromIcon", getIntent().getBooleanExtra("isFromIcon", false));
        setResult(RESULT_OK, data);
        finish();
    }
}

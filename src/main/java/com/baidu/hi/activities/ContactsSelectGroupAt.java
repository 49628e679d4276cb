/*
 * Lets the user tick group members to mention and returns their ids. The member list is a static
 * list that setMembers replaces. showMembers draws that list, keeps ticks by imid across redraws,
 * and applies the preselection from the intent only on the first draw. initView draws whatever
 * list exists now and, for chat type 2, asks for the group's members. The handler redraws when a
 * 4121 message for this group arrives. The OK button returns the ticked ids plus the isReceipt and
 * isFromIcon flags.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactsSelectGroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * 在群里 @ 人: 列出群成员, 勾选后把选中的 imid 交回聊天输入框 (DraftPresenter.restoreDraftFromIntent).
 * Intent: "key_imid" 群 id, "key_chat_type", "isReceipt", "isFromIcon", "key_default_select_friends" 已 @ 的人.
 */
public class ContactsSelectGroupAt extends BaseActivity {
    /**
     * Static, so it can be filled from outside and is shared by every instance; after each
     * showMembers, row i is members.get(i).
     */
    private static List<Contact2> members = new ArrayList<>();
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private long groupId;
    private int chatType;

    /** 群成员 (ContactsSelectGroupLogic 取成员时放进来). */
    public static void setMembers(List<Contact2> groupMembers) {
        // Copies the list, so later changes by the caller don't move rows.
        members = new ArrayList<>(groupMembers);
    }

    /** The members stored now are listed; the group's members asked for, and listed again when they come (4121). */
    @Override
    protected Handler initHandler() {
        // Bound to the main looper, so showMembers runs on the UI thread.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is compared as a Long with this group's id, so updates for other groups
                // are ignored; the null check skips messages that arrive before initView.
                if (msg.what == 4121 && Long.valueOf(groupId).equals(msg.obj) && listView != null) {
                    showMembers();
                }
            }
        };
    }

    @Override
    protected void initView(Context context) {
        groupId = getIntent().getLongExtra("key_imid", 0L);
        // Defaults to 2, and only type 2 requests the group's members.
        chatType = getIntent().getIntExtra("key_chat_type", 2);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        // Draws the members already stored right away, before any load answers.
        showMembers();
        if (chatType == 2) {
            GroupMemberLogic.getInstance().loadGroupMembers(groupId);
        }
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button ok = new Button(context);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    private void showMembers() {
        List<Long> checked = new ArrayList<>();
        // Bounded by both sizes because members may have been replaced since the last draw. Ticks
        // are saved as ids, so they follow a member whose row moves, for example from row 3 to row
        // 1.
        for (int i = 0; i < members.size() && i < adapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                checked.add(members.get(i).imId);
            }
        }
        // An empty adapter means the first draw, or a previous draw that had no members.
        boolean firstShow = adapter.getCount() == 0;
        ContactsSelectGroupLogic.getInstance().getGroupMemberSorts(groupId, chatType);
        adapter.clear();
        // Check states belong to positions, so they are cleared before the rows are rebuilt and
        // then set again by id.
        listView.clearChoices();
        for (Contact2 member : members) {
            adapter.add(member.getShownName());
        }
        long[] selected = getIntent().getLongArrayExtra("key_default_select_friends");
        for (int i = 0; i < members.size(); i++) {
            if (checked.contains(members.get(i).imId)) {
                listView.setItemChecked(i, true);
            }
        }
        // The intent's preselection applies only on the first draw, so a redraw does not re-tick
        // members the user has unticked.
        for (int i = 0; firstShow && selected != null && i < members.size(); i++) {
            for (long id : selected) {
                if (members.get(i).imId == id) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    private void finishWithSelection() {
        List<Long> ids = new ArrayList<>();
        // Ticks are read by position against members, which matches the rows of the last draw.
        for (int i = 0; i < members.size(); i++) {
            if (listView.isItemChecked(i)) {
                ids.add(members.get(i).imId);
            }
        }
        long[] selectedIds = new long[ids.size()];
        for (int i = 0; i < selectedIds.length; i++) {
            selectedIds[i] = ids.get(i);
        }
        Intent data = new Intent();
        data.putExtra("selectedIds", selectedIds);
        // Both flags are passed back exactly as they came in.
        data.putExtra("isReceipt", getIntent().getBooleanExtra("isReceipt", false));
        data.putExtra("isFromIcon", getIntent().getBooleanExtra("isFromIcon", false));
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Confirms the removal of one member, showing the member's display name in that group. The button
 * asks GroupMemberLogic to delete that single id and closes with RESULT_OK only when the call
 * returns true.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.GroupMemberLogic;

import java.util.Collections;

/**
 * Confirms the removal of one member (extra "imId") from a group (extra "gid"); the request is
 * hchat:delete_member, whose notify updates the member lists.
 */
public class DeleteGroupMember extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        // Both the member id and the group id default to 0 when the extra is missing.
        final long imid = getIntent().getLongExtra("imId", 0L);
        final long gid = getIntent().getLongExtra("gid", 0L);
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_delete_member_title);
        ((TextView) findViewById(R.id.people_detail)).setText(getString(R.string.people_delete_member_detail,
                GroupMemberLogic.getInstance().getDisplayNameInGroup(gid, imid)));
        Button delete = new Button(this);
        delete.setText(R.string.people_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false return leaves the screen open with the button still active, so the user
                // can tap again.
                if (GroupMemberLogic.getInstance().deleteMembers(gid, Collections.singletonList(imid))) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        ((LinearLayout) findViewById(R.id.people_actions)).addView(delete);
    }
}

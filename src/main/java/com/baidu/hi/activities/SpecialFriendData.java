package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;

/**
 * The profile of a special contact (the assistant and the other service accounts, extra
 * "im_id"): its name and a way to chat with it; it has no card, medals or friend operations.
 */
public class SpecialFriendData extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        final long imid = getIntent().getLongExtra("im_id", 0L);
        Contact2 contact = ContactManager3.getInstance().getContact(imid);
        ((TextView) findViewById(R.id.people_title)).setText(contact != null ? contact.getDisplayName() : String.valueOf(imid));
        Button chat = new Button(this);
        chat.setText(R.string.people_send_message);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClassName(SpecialFriendData.this, "com.baidu.hi.activities.Chat")
                        .putExtra("chatUserImid", imid).putExtra("chat_intent_type", 1).putExtra("chat_unread_nums", 0));
            }
        });
        ((LinearLayout) findViewById(R.id.people_actions)).addView(chat);
    }
}

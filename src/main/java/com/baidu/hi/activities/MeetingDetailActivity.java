/*
 * Shows a meeting room's name, address and phone, taken from the intent, or from the stored room
 * with the numeric id when no name was passed. When the phone's parsed text is not empty it also
 * becomes a dial button, and the name becomes the title.
 */
package com.baidu.hi.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.db.MeetingDataManager;
import com.baidu.hi.entity.MeetingEntity;
import com.baidu.hi.search.logic.HighlightUtil;

/**
 * A meeting room: its name, address and phone (extras "name", "address", "phone", else the stored
 * room of extra "_id"); the phone can be dialled.
 */
public class MeetingDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("name");
        String address = getIntent().getStringExtra("address");
        String phone = getIntent().getStringExtra("phone");
        String id = getIntent().getStringExtra("_id");
        // The stored room is used only when no name came in and the id is a non-empty string of
        // digits. The empty check matters because isDigitsOnly accepts an empty string.
        if (TextUtils.isEmpty(name) && id != null && TextUtils.isDigitsOnly(id) && !id.isEmpty()) {
            MeetingEntity meeting = MeetingDataManager.getInstance().get(Long.parseLong(id));
            // An unknown id leaves the values from the extras in place.
            if (meeting != null) {
                name = meeting.getName();
                address = meeting.getLocation();
                phone = meeting.getMeetingTel();
            }
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, so at density 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Each value gets its own line in this order, even when it is absent.
        for (String text : new String[]{name, address, phone}) {
            TextView view = new TextView(this);
            view.setText(HighlightUtil.parseHighlight(text));
            layout.addView(view);
        }
        // The dialled number is the same parsed text the button shows.
        final String number = HighlightUtil.parseHighlight(phone).toString();
        if (!number.isEmpty()) {
            Button dial = new Button(this);
            dial.setText(number);
            dial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                }
            });
            layout.addView(dial);
        }
        setContentView(layout);
        setTitle(HighlightUtil.parseHighlight(name));
    }
}

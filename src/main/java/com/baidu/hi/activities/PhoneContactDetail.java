/*
 * Shows one phone number with the name the phone book holds for it, found through
 * ContactsContract.PhoneLookup. Its buttons dial the number and start an SMS to it. A third button
 * adds it to the phone book, shown only when no name is found. Each button holds a prepared Intent
 * that is started on click.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 * A phone number from the phone book, the call records or a search (extras
 * "phone_contact_detail_phone_key", and "phone_contact_detail_type_key" for where it came from):
 * the name the phone book holds for it, with call, SMS and add-to-phone-book.
 */
public class PhoneContactDetail extends BaseActivity {

    private String number;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        number = getIntent().getStringExtra("phone_contact_detail_phone_key");
        // A missing extra becomes "", which findName treats as unknown. The add button therefore
        // still shows, and the tel: and smsto: URIs carry no number.
        if (number == null) {
            number = "";
        }
        String name = findName(number);
        ((TextView) findViewById(R.id.people_title)).setText(name != null ? name : number);
        ((TextView) findViewById(R.id.people_detail)).setText(number);
        LinearLayout actions = (LinearLayout) findViewById(R.id.people_actions);
        addAction(actions, R.string.people_call, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        addAction(actions, R.string.people_sms, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
        // A found name means the number is already in the phone book, so the add entry is left
        // out.
        if (name == null) {
            addAction(actions, R.string.people_add_to_phone_book, new Intent(this, AddPhoneContactActivity.class)
                    .putExtra(AddPhoneContactActivity.KEY_NUMBER, number));
        }
    }

    /**
     * Buttons are appended in call order, so they appear as call, SMS, then add.
     */
    private void addAction(LinearLayout actions, int textId, final Intent intent) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        actions.addView(button);
    }

    /** The phone book's name for the number, null when it holds none. */
    private String findName(String phone) {
        if (phone.isEmpty()) {
            return null;
        }
        // The number is URI-encoded so that characters such as '+' or spaces survive as part of
        // the filter path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row's name is taken, and the finally block closes the cursor
            // on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}

/*
 * Adds one contact to the device phone book from a name and a number the user types. initView puts
 * both inputs and a save button into the action area of the people_plain layout, then fills them
 * from the intent. A ContactEntity under "phone_contact_add_key" supplies the name, and its first
 * cellphone replaces the KEY_NUMBER extra. save writes a raw contact with a name row and a
 * mobile-number row in one batch, then closes the screen only if the batch succeeds.
 */
package com.baidu.hi.activities;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Adds a person to the phone book: a name and a number, the number filled in when the caller
 * gives one (KEY_NUMBER, or the ContactEntity of "phone_contact_add_key").
 */
public class AddPhoneContactActivity extends BaseActivity {

    /**
     * Intent extra holding a number to fill in; a passed ContactEntity that has cellphones takes
     * its place.
     */
    static final String KEY_NUMBER = "phone_contact_add_number";

    private EditText nameEdit;
    private EditText numberEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_add_to_phone_book);
        LinearLayout actions = (LinearLayout) findViewById(R.id.people_actions);
        nameEdit = new EditText(this);
        nameEdit.setHint(R.string.people_phone_name_hint);
        actions.addView(nameEdit);
        numberEdit = new EditText(this);
        numberEdit.setHint(R.string.people_phone_number_hint);
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        actions.addView(numberEdit);
        Button save = new Button(this);
        save.setText(R.string.people_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        actions.addView(save);
        String number = getIntent().getStringExtra(KEY_NUMBER);
        Bundle extras = getIntent().getExtras();
        Serializable entity = extras != null ? extras.getSerializable("phone_contact_add_key") : null;
        // With no cellphones on the entity, the KEY_NUMBER value stays, but the entity's name is
        // still set.
        if (entity instanceof ContactEntity) {
            String[] cellphones = ((ContactEntity) entity).getCellphone();
            if (cellphones != null && cellphones.length > 0) {
                number = cellphones[0];
            }
            nameEdit.setText(((ContactEntity) entity).getName());
        }
        // When neither source gives a number, null is passed here and the field shows empty.
        numberEdit.setText(number);
    }

    void save() {
        String name = nameEdit.getText().toString().trim();
        String number = numberEdit.getText().toString().trim();
        // The number is required; the name may be blank.
        if (number.isEmpty()) {
            ToastUtil.showToast(R.string.people_phone_number_hint);
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A raw contact with a null account type and name belongs to no account. The two data rows
        // below link to it through back reference 0, the index of this first operation, so it must
        // stay first in ops.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // A blank name falls back to the number, so the contact is then shown under its number.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.isEmpty() ? number : name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        try {
            // Any exception, a missing contacts permission included, goes to the catch; the screen
            // then stays open with the text kept, so the user can try again.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ToastUtil.showToast(R.string.people_saved);
            finish();
        } catch (Exception e) {
            LogUtil.e("AddPhoneContactActivity", "save", e);
            ToastUtil.showToast(R.string.people_save_failed);
        }
    }
}

package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;

/**
 * The signed-in user's own profile: name, account and signature, with the ways to change the
 * avatar, nickname and signature and to show the QR card.
 */
public class SelfData extends BaseActivity {

    /**
     * Head md5 of an avatar just uploaded from SelfAvatarChange ("md5.thumbUrl"); AvatarPreview
     * takes it into the current user and clears it.
     */
    public static String md5Head;

    private TextView title;
    private TextView detail;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        title = (TextView) findViewById(R.id.people_title);
        detail = (TextView) findViewById(R.id.people_detail);
        LinearLayout actions = (LinearLayout) findViewById(R.id.people_actions);
        final long imid = AccountManager.getInstance().getCurrentImid();
        addAction(actions, R.string.people_self_avatar, new Intent(this, AvatarPreview.class)
                .putExtra("type", 1).putExtra("imid", imid));
        addAction(actions, R.string.people_self_nickname, new Intent(this, PersonalDataEdit.class)
                .putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 14));
        addAction(actions, R.string.people_self_signature, new Intent(this, PersonalDataEdit.class)
                .putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 11));
        addAction(actions, R.string.people_qr_card, new Intent(this, QrCodeGen.class)
                .putExtra("type", 1).putExtra("imid", imid));
    }

    private void addAction(LinearLayout actions, int textId, final Intent intent) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo2 user = AccountManager.getInstance().getCurrentUser();
                if (user != null) {
                    // The name shown here: the nickname, or the account while none is known.
                    intent.putExtra(PersonalDataEdit.KEY_NICKNAME, user.getDisplayName());
                    intent.putExtra(PersonalDataEdit.KEY_SIGNATURE, user.signature != null ? user.signature : "");
                }
                startActivity(intent);
            }
        });
        actions.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo2 user = AccountManager.getInstance().getCurrentUser();
        if (user != null) {
            title.setText(user.getDisplayName());
            detail.setText(user.account + (user.signature != null ? "\n" + user.signature : ""));
        }
    }
}

package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.voice.record.VoipRecordActivity;

/**
 * The signed-in user's own profile: name, account and signature, with the ways to change the
 * avatar, nickname and signature and to show the QR card, and the me tab's entries (settings,
 * stickers, blacklist, special follow, group assistant, call history, about).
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
        addActions(this, (LinearLayout) findViewById(R.id.people_actions));
    }

    /** The profile's entries, on this screen and on the main screen's me tab. */
    public static void addActions(Activity host, LinearLayout actions) {
        final long imid = AccountManager.getInstance().getCurrentImid();
        addAction(host, actions, R.string.people_self_avatar, new Intent(host, AvatarPreview.class)
                .putExtra("type", 1).putExtra("imid", imid));
        addAction(host, actions, R.string.people_self_nickname, new Intent(host, PersonalDataEdit.class)
                .putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 14));
        addAction(host, actions, R.string.people_self_signature, new Intent(host, PersonalDataEdit.class)
                .putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 11));
        addAction(host, actions, R.string.people_qr_card, new Intent(host, QrCodeGen.class)
                .putExtra("type", 1).putExtra("imid", imid));
        addAction(host, actions, R.string.me_font_language, new Intent(host, FontAndLanguageSettings.class));
        addAction(host, actions, R.string.me_history, new Intent(host, HistoryMessageSettings.class));
        addAction(host, actions, R.string.me_stickers, new Intent(host, ExpressionMineUI.class));
        addAction(host, actions, R.string.me_sticker_market, new Intent(host, ExpressionMarket.class)
                .putExtra("needUpdate", PreferenceUtil.getInt("me_list_item_emotion", 0) == 1));
        addAction(host, actions, R.string.me_blacklist, new Intent(host, BlackListActivity.class));
        addAction(host, actions, R.string.follow_title, new Intent(host, FollowUserListActivity.class));
        addAction(host, actions, R.string.group_assistant_title, new Intent(host, GroupAssistantSettingActivity.class));
        addAction(host, actions, R.string.me_call_history, new Intent(host, VoipRecordActivity.class));
        addAction(host, actions, R.string.me_about, new Intent(host, About.class));
    }

    private static void addAction(final Activity host, LinearLayout actions, int textId, final Intent intent) {
        Button button = new Button(host);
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
                host.startActivity(intent);
            }
        });
        actions.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUser(title, detail);
    }

    /** The signed-in user's name, account and signature, here and on the main screen's me tab. */
    public static void showUser(TextView title, TextView detail) {
        UserInfo2 user = AccountManager.getInstance().getCurrentUser();
        if (user != null) {
            title.setText(user.getDisplayName());
            detail.setText(user.account + (user.signature != null ? "\n" + user.signature : ""));
        }
    }
}

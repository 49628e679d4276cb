/*
 * Offers the entry points for adding friends, groups, phone contacts and public accounts, each
 * public method taking a View being a click handler that opens another screen. Messages reach the
 * activity through a static handler holding only a weak reference, so a queued message cannot keep
 * a finished activity alive and is dropped once it is gone. One message kind rechecks whether the
 * phone-contacts row should show; two others open the chat for a newly available group and close
 * this screen.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.logic.EappManager;

import java.lang.ref.WeakReference;

/**
 * 添加联系人
 */
public class AddContactsActivity extends BaseActivity {

    private LinearLayout phoneContacts;// 手机联系人

    /**
     * Handed to the base class through initHandler; its handleMessage forwards to this activity's
     * handleMessage.
     */
    private final ActivityHandler myHandler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        private final WeakReference<AddContactsActivity> activity;

        ActivityHandler(AddContactsActivity info) {
            this.activity = new WeakReference<>(info);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been collected, in which case the message
            // is ignored.
            AddContactsActivity mAct = activity.get();
            if (mAct != null) {
                mAct.handleMessage(msg);
            }
        }
    }

    /**
     * handle msg
     *
     * @param msg msg
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 131136:
                refreshPhoneContactEntrance();
                break;
            // A missing bundle or a group_id of zero or less does nothing; getLong yields 0 when
            // the key is absent, so a bundle without group_id is ignored too.
            case 4124: {
                Bundle data = msg.getData();
                if (data == null) {
                    break;
                }
                long groupId = data.getLong("group_id");
                int type = data.getInt("chat_type");
                if (groupId > 0L) {
                    ToastUtil.showToast(R.string.group_create_success);
                    IntentUtil.startActivity(this, Chat.class, "chatUserImid", groupId,
                            "chat_intent_type", type, "chat_unread_nums", 0);
                    // Reports RESULT_OK with the original intent to whichever screen started this
                    // one, before closing.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
                break;
            // Same path as above but without the success toast or a result being set.
            case 16401: {
                Bundle data = msg.getData();
                if (data == null) {
                    break;
                }
                long groupId = data.getLong("group_id");
                int type = data.getInt("chat_type");
                if (groupId > 0L) {
                    IntentUtil.startActivity(this, Chat.class, "chatUserImid", groupId,
                            "chat_intent_type", type, "chat_unread_nums", 0);
                    finish();
                }
            }
                break;
            default:
                break;

        }
    }

    /**
     * The row is shown only when Eapp is enabled, phone contacts are allowed and they are not
     * hidden; hiding needs shouldHideContacts true and VoipTimeouts.shouldShowContacts false. E.g.
     * enabled, allowed, shouldHide true and shouldShow true gives VISIBLE.
     */
    private void refreshPhoneContactEntrance() {
        if (!EappManager.getInstance().isEappEnabled()) {
            phoneContacts.setVisibility(View.GONE);
        } else {
            if (EappManager.getInstance().isPhoneContactAllowed()) {
                if (EappManager.getInstance().shouldHideContacts() && !VoipTimeouts.shouldShowContacts()) {
                    phoneContacts.setVisibility(View.GONE);
                } else {
                    phoneContacts.setVisibility(View.VISIBLE);
                }
            } else {
                phoneContacts.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_member_layout;
    }

    @Override
    protected void initView(Context context) {
        phoneContacts = (LinearLayout) findViewById(R.id.add_phone_contacts);
    }

    @Override
    protected void initParam(Context context) {
        // Unlike refreshPhoneContactEntrance, this skips the isEappEnabled check and leaves the
        // row as the layout sets it when phone contacts are not allowed.
        if (EappManager.getInstance().isPhoneContactAllowed()) {
            if (EappManager.getInstance().shouldHideContacts() && !VoipTimeouts.shouldShowContacts()) {
                phoneContacts.setVisibility(View.GONE);
            } else {
                phoneContacts.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return myHandler;
    }

    @Override
    protected void initListener(Context context) {

    }

    /**
     * 搜索添加好友
     */
    public void searchFriend(View v) {
        Intent intent = new Intent(this, AddFriend.class);
        startActivity(intent);
    }

    /**
     * 二维码添加好友
     */
    public void addFriendByQr(View v) {
        // Builds a QrService through the MdcManager protocol interpreter and lets it start the
        // scan screen from this activity.
        MdcManager.getInstance().getProtocolInterpreter()
            .create(QrService.class)
            .startQrScanActivity(this);
    }

    /**
     * 搜索添加群
     */
    public void addGroup(View v) {
        Intent intent = new Intent(this, AddGroupAdvanced.class);
        startActivity(intent);
    }

    public void createGroup(View v) {
        // Opens the chat launcher marked as starting from group creation, with chat type 1 and a
        // maximum count of 50.
        new IntentUtil.ChatLauncherBuilder(this)
                .setStartFrom("start_from_create_group")
                .setChatType(1)
                .setMaxCount(50)
                .launch();
    }

    /**
     * 面对面建群
     */
    public void face2FaceCreateGroup(View v) {
        Intent intent = new Intent(this, FaceToFaceCreateActivity.class);
        startActivity(intent);
    }

    /**
     * 添加手机联系人
     */
    public void addPhoneContact(View v) {
        Intent intent = new Intent(this, AddPhoneContactActivity.class);
        startActivity(intent);
    }

    /**
     * 添加公众号
     */
    public void addPublicAccount(View v) {
        Intent intent = new Intent(this, AddPublicAccount.class);
        startActivity(intent);
    }

    /**
     * 我的二维码
     */
    public void myQrCode(View v) {
        Intent intent = new Intent(this, QrCodeGen.class);
        // Passes type 1 and the current account's imid as extras to QrCodeGen.
        intent.putExtra("type", 1);
        intent.putExtra("imid", AccountManager.getInstance().getCurrentImid());
        startActivity(intent);
    }

}

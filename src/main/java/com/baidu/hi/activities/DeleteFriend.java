/*
 * Shows a confirmation with the friend's name. The delete button disables itself and sends a
 * friend:delete command carrying the imid, and this activity receives that command's reply.
 * Replies and timeouts are moved to the UI thread. Code 200 removes the contact locally, sends UI
 * event 26 and finishes with RESULT_OK. Any other code, or a timeout, re-enables the button and
 * shows a toast.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.Collections;
import java.util.List;

/**
 * Confirms and sends the deletion of a friend (extra "imId", friend:delete). On success the
 * contact is dropped locally and the screen closes with RESULT_OK, which closes the profile too.
 */
public class DeleteFriend extends BaseActivity implements CommandListener {

    /**
     * 0 when the extra is missing.
     */
    private long imid;
    private Button delete;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        imid = getIntent().getLongExtra("imId", 0L);
        Contact2 contact = ContactManager3.getInstance().getContact(imid);
        // Falls back to the numeric id when no contact is stored.
        String name = contact != null ? contact.getDisplayName() : String.valueOf(imid);
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_delete_friend_title);
        ((TextView) findViewById(R.id.people_detail)).setText(getString(R.string.people_delete_friend_detail, name));
        delete = new Button(this);
        delete.setText(R.string.people_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until a reply or timeout, so one tap sends one request; onFailed
                // turns it back on.
                delete.setEnabled(false);
                BaseCommand3 command = new BaseCommand3("friend", "delete", "1.0") {
                    @Override
                    protected String buildBody() {
                        // No body: the id goes out as the imid parameter.
                        return null;
                    }
                };
                command.addParam("imid", String.valueOf(imid));
                NetworkManager.getInstance().send(command, DeleteFriend.this);
            }
        });
        ((LinearLayout) findViewById(R.id.people_actions)).addView(delete);
    }

    @Override
    public List<String> getCommandNames() {
        // Matches the module and method of the command sent, "friend" and "delete".
        return Collections.singletonList("friend:delete");
    }

    @Override
    public void onResponse(final BaseResponse response, BaseCommand3 command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response.code == 200) {
                    // The local contact is removed only after the server confirms with 200.
                    ContactManager3.getInstance().deleteContact(imid);
                    UIEvent.getInstance().sendEvent(26);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onFailed();
                }
            }
        });
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFailed();
            }
        });
    }

    void onFailed() {
        delete.setEnabled(true);
        ToastUtil.showToast(R.string.people_failed);
    }
}

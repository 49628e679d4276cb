/*
 * Shows the account in the people_plain layout and adds a text field and a send button. The button
 * sends the typed text as a FriendReplyCommand for imid through NetworkManager, with this activity
 * as the CommandListener. The answer arrives in onResponse or onTimeout, and each hands its work
 * to the UI thread. Code 200 notifies the static listener once, clears it and closes the screen;
 * 419 reports a refusal naming the account; any other code, or a timeout, re-enables the button
 * and shows a failure.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.FriendReplyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.listener.AddFriendListener;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.ToastUtil;

import java.util.Collections;
import java.util.List;

/**
 * Writes and sends a friend request (friend:add) to imid (extras "imid" and "account"). The
 * screen that opened it sets addFriendListener just before, and hears when the request is sent.
 */
public class SendValidateMsg extends BaseActivity implements CommandListener {

    /**
     * Notified once on success and then set to null, so a later success on another opening does
     * not call a listener left over from before.
     */
    public static AddFriendListener addFriendListener;

    private long imid;
    private String account;
    private EditText text;
    private Button send;

    @Override
    protected int getLayoutId() {
        return R.layout.people_plain;
    }

    @Override
    protected void initView(Context context) {
        // Falls back to 0 when the extra is absent, and the request is then sent with that value.
        imid = getIntent().getLongExtra("imid", 0L);
        account = getIntent().getStringExtra("account");
        ((TextView) findViewById(R.id.people_title)).setText(R.string.people_validate_title);
        ((TextView) findViewById(R.id.people_detail)).setText(account);
        LinearLayout actions = (LinearLayout) findViewById(R.id.people_actions);
        text = new EditText(this);
        text.setHint(R.string.people_validate_hint);
        actions.addView(text);
        send = new Button(this);
        send.setText(R.string.people_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before sending so a second tap cannot send a duplicate request while
                // one is out; every answer except 200, and a timeout, enables it again.
                send.setEnabled(false);
                NetworkManager.getInstance().send(new FriendReplyCommand(imid, text.getText().toString(), "", "", "", ""),
                        SendValidateMsg.this);
            }
        });
        actions.addView(send);
    }

    @Override
    public List<String> getCommandNames() {
        // The command name these responses are routed by, the same command the button sends.
        return Collections.singletonList(FriendReplyCommand.getCommandName());
    }

    @Override
    public void onResponse(final BaseResponse response, BaseCommand3 command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 200 counts as sent, 419 as refused by the other side, and every other code goes
                // down the timeout path.
                if (response.code == 200) {
                    ToastUtil.showToast(R.string.people_request_sent);
                    if (addFriendListener != null) {
                        addFriendListener.onAddFriend();
                        addFriendListener = null;
                    }
                    finish();
                } else if (response.code == 419) {
                    send.setEnabled(true);
                    ToastUtil.showToast(getString(R.string.people_request_refused, account));
                } else {
                    // Reuses the timeout handling, which re-enables the button and shows the
                    // generic failure toast.
                    onTimeout(null);
                }
            }
        });
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                send.setEnabled(true);
                ToastUtil.showToast(R.string.people_failed);
            }
        });
    }
}

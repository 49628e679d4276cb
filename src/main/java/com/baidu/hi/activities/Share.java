package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;

/**
 * Takes what another app shares (Intent.ACTION_SEND): shows the shared text or file; choosing
 * the chats to send it to opens above this screen.
 */
public class Share extends BaseActivity {

    @Override
    protected void initView(Context context) {
        Intent intent = getIntent();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        TextView view = new TextView(context);
        view.setPadding(32, 32, 32, 32);
        view.setText(text != null ? text : stream != null ? stream.toString() : "");
        setContentView(view);
    }
}

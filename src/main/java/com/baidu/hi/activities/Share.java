package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes what another app shares (Intent.ACTION_SEND, ACTION_SEND_MULTIPLE): a text, pictures or
 * files. Signed out, the login comes first and hands this intent back (request code 4568, as
 * AddSysImagesToNote does with 4571); signed in, the chats are chosen through ShareLogic and what
 * was shared is sent to them. The screen stays under the pickers, whose picks come back to it, and
 * closes once the share is sent or given up.
 */
public class Share extends SelectActivity {

    private final Handler handler = new ShareHandler(this);
    private boolean shown;

    @Override
    protected void initParam(Context context) {
        if (LoginLogic.getInstance().needLogin(false)) {
            Intent intent = getIntent();
            intent.setClass(this, Login.class);
            intent.putExtra("requestCode", Login.SHARE_LOGIN_REQUEST_CODE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            finish();
        } else {
            ShareLogic.getInstance().selectSendTarget(this, read(getIntent()), handler, null, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On top again: the pickers above are gone.
        if (shown) {
            finish();
        }
        shown = true;
    }

    /** The intent's text, its pictures (an image/* type) or its files. */
    static ShareMessage read(Intent intent) {
        ShareMessage message = new ShareMessage();
        message.imageUris = new ArrayList<>();
        message.fileUris = new ArrayList<>();
        message.imageFileNames = new ArrayList<>();
        message.filePaths = new ArrayList<>();
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                streams.addAll(list);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            streams.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        if (streams.isEmpty()) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            message.setContentType(ContentType.SYS_TEXT);
            message.setContent(text == null ? "" : text.toString());
        } else if (intent.getType() != null && intent.getType().startsWith("image/")) {
            message.setContentType(ContentType.SYS_IMAGE);
            message.imageUris.addAll(streams);
        } else {
            message.setContentType(ContentType.SYS_FILE);
            message.fileUris.addAll(streams);
        }
        return message;
    }

    /** ShareLogic's answers: sent (200) or closed (401 and the errors) end the share. */
    private static class ShareHandler extends Handler {
        private final WeakReference<Share> shareRef;

        ShareHandler(Share share) {
            this.shareRef = new WeakReference<>(share);
        }

        @Override
        public void handleMessage(Message msg) {
            Share share = shareRef.get();
            if (share != null) {
                share.finish();
            }
        }
    }
}

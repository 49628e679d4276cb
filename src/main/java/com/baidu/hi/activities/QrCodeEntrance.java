package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.hi.BaseActivity;

/**
 * Where a link from outside (a scanned QR code; the intent's data) lands once the user is signed
 * in: the link is opened with the app that shows it, then this screen closes.
 */
public class QrCodeEntrance extends BaseActivity {

    @Override
    protected void initView(Context context) {
        Uri uri = getIntent().getData();
        if (uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        finish();
    }
}

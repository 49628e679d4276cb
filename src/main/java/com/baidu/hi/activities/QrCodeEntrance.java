package com.baidu.hi.activities;

import android.content.Context;
import android.net.Uri;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.logic.QrCodeHandler;

/**
 * Opens what a QR code link from outside names (its Uri is the intent's data), then closes.
 */
public class QrCodeEntrance extends BaseActivity {

    @Override
    protected void initView(Context context) {
        Uri uri = getIntent().getData();
        if (uri != null) {
            QrCodeHandler.getInstance().handleQrResult(this, uri.toString());
        }
        finish();
    }
}

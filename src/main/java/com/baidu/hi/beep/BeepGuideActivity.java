/*
 * Guide screen for activating gesture or push verification, configured by the "type" and
 * "request_code" extras. toSecurityGuide closes the guide and passes type and requestCode on to
 * EappManager. The overridden finish clears BeepSdkService's guide-showing flag on each close.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.sdk.BeepSdkService;
import com.baidu.hi.eapp.logic.EappManager;

/**
 * 手势，推送激活指引
 */
public class BeepGuideActivity extends BaseActivity {
    public static final String TYPE_TAG = "type";
    public static final String REQUEST_CODE = "request_code";


    private int type;
    private int requestCode;

    @Override
    protected int getLayoutId() {
        return R.layout.beep_guide;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {
        // With no extras, type is 125 and requestCode is -1; only type 11128 replaces the guide
        // text with the beep_guide_eapp string.
        type = getIntent().getIntExtra(TYPE_TAG, 125);
        requestCode = getIntent().getIntExtra(REQUEST_CODE, -1);
        if(type == 11128) {
            TextView t = (TextView) findViewById(R.id.beep_guide_text);
            t.setText(R.string.beep_guide_eapp);
        }

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    /**
     * The guide is closed first, then the security guide is started with the same type and request
     * code this screen received.
     */
    public void toSecurityGuide(View v){
        finish();
        EappManager.getInstance().toSecurityGuide(this, type, requestCode);
    }

    @Override
    public void finish() {
        // Reset before super.finish so the flag is cleared however the screen closes.
        BeepSdkService.getInstance().setGuideShowing(false);
        super.finish();
    }
}

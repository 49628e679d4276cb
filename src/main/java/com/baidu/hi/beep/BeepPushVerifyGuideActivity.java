/*
 * Guide screen that leads into push verification, with its type taken from the "type" extra that
 * BeepGuideActivity also uses. Opening it records in PreferenceUtil that the push-verify guide was
 * shown. pushVerify closes the screen and starts BeepSdkService verification with that type.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.sdk.BeepSdkService;
import com.baidu.hi.common.PreferenceUtil;

public class BeepPushVerifyGuideActivity extends BaseActivity {

    private int type;

    @Override
    protected int getLayoutId() {
        return R.layout.beep_push_verify;
    }

    @Override
    protected void initView(Context context) {


    }

    @Override
    protected void initParam(Context context) {
        // With no extra, type is 126; type 11129 replaces the info text with
        // beep_gesture_verify_qr.
        type = getIntent().getIntExtra(BeepGuideActivity.TYPE_TAG, 126);
        if (type == 11129) {
            TextView info = (TextView) findViewById(R.id.info);
            info.setText(R.string.beep_gesture_verify_qr);
        }
        // Recorded as shown as soon as initParam runs, before the user taps anything.
        PreferenceUtil.setPushVerifyGuideShown();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    /**
     * Closes first, then starts verification with this screen as context.
     */
    public void pushVerify(View v) {
        finish();
        BeepSdkService.getInstance().startVerify(this, type);
    }

    @Override
    public void finish() {
        BeepSdkService.getInstance().setGuideShowing(false);
        super.finish();
        // Set after super.finish so the slide-out-to-bottom exit animation applies to this close.
        overridePendingTransition(R.anim.no_anin, R.anim.slide_out_to_bottom);
    }
}

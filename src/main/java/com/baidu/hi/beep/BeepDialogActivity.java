/*
 * Shows a two-button prompt whose title, message and button labels come from intent extras, and
 * whose right button opens the "url" extra. While it exists it is registered on the app event bus,
 * so a BeepCloseDialogEvent carrying the same url closes it. The left button, the right button and
 * that event all close it through the overridden finish, which goes through cleanFinish and then
 * reports the url to BeepSdkManager as closed. initParam and initListener use the views that
 * initView looks up, so they need it to run first.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.DialogActivity;
import com.baidu.hi.beep.event.BeepCloseDialogEvent;
import com.baidu.hi.beep.sdk.BeepSdkManager;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.utils.ToastUtil;
import com.squareup.otto.Subscribe;

/**
 * beep提示框
 *
 */
public class BeepDialogActivity extends DialogActivity implements View.OnClickListener {

    /**
     * These keys match the extra names read below, though initParam, onClick, finish and the event
     * handler read them by literal string, not through these constants.
     */
    public static final String TITLE = "title";
    public static final String DESC = "desc";
    public static final String LEFTBTN = "leftBtn";
    public static final String RIGHTBTN = "rightBtn";
    public static final String URL = "url";

    private TextView dialogTitle;
    private TextView dialogMsg;
    private Button dialogLeftBtn;
    private Button dialogRightBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy limits close events to the time this
        // dialog exists.
        HiApplication.getEventBus().register(this);

    }

    @Override
    protected void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.custom_dialog;
    }

    @Override
    protected void initView(Context context) {
        // The shared custom_dialog layout has many optional sections; this shows the title,
        // message and button areas and hides the rest, leaving a plain text prompt.
        findViewById(R.id.dialog_top).setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_middle).setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_bottom).setVisibility(View.VISIBLE);

        //找到控件
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        findViewById(R.id.custom_template_top_line).setVisibility(View.VISIBLE);

        dialogMsg = (TextView) findViewById(R.id.dialog_msg);
        findViewById(R.id.msg_divide_line).setVisibility(View.GONE);

        findViewById(R.id.not_remind_layout).setVisibility(View.GONE);

        findViewById(R.id.dialog_webview_layout).setVisibility(View.GONE);

        findViewById(R.id.dialog_verifycode).setVisibility(View.GONE);

        findViewById(R.id.dialog_edit).setVisibility(View.GONE);

        findViewById(R.id.dialog_list).setVisibility(View.GONE);

        findViewById(R.id.dialog_img).setVisibility(View.GONE);

        dialogLeftBtn = (Button) findViewById(R.id.dialog_left_bt);

        dialogRightBtn = (Button) findViewById(R.id.dialog_right_bt);
    }

    @Override
    protected void initParam(Context context) {
        // A missing extra gives null, which a TextView shows as empty text.
        dialogTitle.setText(getIntent().getStringExtra("title"));
        dialogMsg.setText(getIntent().getStringExtra("desc"));
        dialogLeftBtn.setText(getIntent().getStringExtra("leftBtn"));
        dialogRightBtn.setText(getIntent().getStringExtra("rightBtn"));
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        dialogRightBtn.setOnClickListener(this);
        dialogLeftBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_left_bt:
                finish();
                break;
            // The dialog closes before the url is handled; the url is first offered to
            // OpenAppLogic, and only when that returns false is it opened through
            // ToastUtil.openUrl.
            case R.id.dialog_right_bt:
                finish();
                if (!OpenAppLogic.getInstance().handleAppUrl(this, getIntent().getStringExtra("url"))) {
                    ToastUtil.openUrl(this, getIntent().getStringExtra("url"), null);
                }
                break;
        }
    }

    @Override
    public void finish() {
        // Every close path passes through here, so BeepSdkManager is told about each closing url;
        // closing goes through cleanFinish rather than super.finish.
        cleanFinish();
        BeepSdkManager.getInstance().onAppDialogClosed(getApplicationContext(), getIntent().getStringExtra("url"));
    }

    @Subscribe
    public void onBeepCloseDialogEvent(BeepCloseDialogEvent event) {
        // Only the dialog whose url extra equals the event's url closes, so an event for another
        // url leaves this one open.
        if (getIntent().getStringExtra("url").equals(event.getUrl())) {
            finish();
        }
    }
}

/*
 * Settings screen with a switch that turns gesture verification on or off, and an edit row that is
 * visible only while it is on. A BeepGestureController acts as presenter: onStart asks it to
 * verify the gesture, and it answers through showBeepModify or hintBeepModify, which set the
 * switch in code. isChanged marks those programmatic flips, so the switch listener skips them and
 * calls wipeData or unregisterServer only for user taps.
 */
package com.baidu.hi.beep;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.presenter.BeepGestureController;
import com.baidu.hi.beep.presenter.BeepGestureView;
import com.baidu.hi.beep.presenter.GestureActions;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.Switch;

public class BeepGestureActivity extends BaseActivity implements BeepGestureView {

    private static final String TAG = "BeepGestureActivity";

    private Switch beepGestureSwitch;
    private ViewGroup beepGestureEdit;

    GestureActions beepGesturePresenter;

    /**
     * True when the next check change comes from showBeepModify or hintBeepModify rather than the
     * user; the listener clears it after each callback.
     */
    boolean isChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beepGesturePresenter = new BeepGestureController(this, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_beep_gesture;
    }

    @Override
    protected void initView(Context context) {
        beepGestureSwitch = (Switch) findViewById(R.id.beep_gesture_switch);
        beepGestureEdit = (ViewGroup)findViewById(R.id.beep_gesture_edit);
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen comes to the front, so the switch and edit row are refreshed
        // from the presenter's answer.
        beepGesturePresenter.verifyGesture();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        beepGestureEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beepGesturePresenter.modifyGesture();
            }
        });
        beepGestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "---beepGestureSwitch--" + isChecked);
                //关闭时，注销手势
                if (!isChanged) {
                    if (isChecked) {
                        beepGesturePresenter.wipeData();
                    } else {
                        beepGesturePresenter.unregisterServer();
                    }
                }
                // Cleared on every callback, so one programmatic flip suppresses exactly one
                // listener run.
                isChanged = false;
            }
        });
    }

    @Override
    public void showBeepModify() {
        // If the switch is off, isChanged becomes true, so the callback from setChecked(true) is
        // skipped instead of calling wipeData; if it is already on, isChanged stays false.
        isChanged = !beepGestureSwitch.isChecked();
        LogUtil.d(TAG, "---showBeepModify--" + isChanged);
        beepGestureSwitch.setChecked(true);
        beepGestureEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void hintBeepModify() {
        // Mirror of showBeepModify: if the switch is on, isChanged becomes true, so the callback
        // from setChecked(false) is skipped instead of calling unregisterServer.
        isChanged = beepGestureSwitch.isChecked();
        LogUtil.d(TAG, "---hintBeepModify--" + isChanged);
        beepGestureSwitch.setChecked(false);
        beepGestureEdit.setVisibility(View.GONE);
    }
}

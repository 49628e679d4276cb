/*
 * Settings screen for chat history: one switch controls message sync, and two actions clear local
 * chat records or cloud files after a confirm dialog. Settings are read through DataLoader.
 * loadData fetches them off the main thread into HiApplication.assistantSetting, and loadFinish
 * then sets the switch. Opening the page loads with GET_SETTING_WITH_SETCHECKED, which also sets
 * the switch. Pausing reloads with GET_SETTING, which only refreshes the shared copy. Toggling the
 * switch writes both notifyBackground and notifyPreview with the same value.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.widget.Switch;

/**
 * 历史消息设置界面
 *
 */
public class HistoryMessageSettings extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AssistantSettingListener {
    /**
     * These load ids tell loadData and loadFinish apart: only GET_SETTING_WITH_SETCHECKED updates
     * the switch.
     */
    private static final int GET_SETTING_WITH_SETCHECKED = 200;
    private static final int GET_SETTING = 201;

    private Switch syncSetting;

    /**
     * 辅助设置逻辑类
     */
    final static SettingLogic mLogic = SettingLogic.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared settings are filled at once if no other screen has loaded them yet.
        if (HiApplication.assistantSetting == null) {
            HiApplication.assistantSetting = mLogic.getSoundSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading on pause makes the shared copy reflect toggles made on this page; the switch
        // is not touched for this id.
        DataLoader.getInstance().load(this, GET_SETTING, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.history_msg_settings;
    }

    @Override
    protected void initView(Context context) {
        syncSetting = (Switch) findViewById(R.id.setting_sync);
    }

    @Override
    protected void initParam(Context context) {
        DataLoader.getInstance().load(this, GET_SETTING_WITH_SETCHECKED, this);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        // The click listener does nothing; every change of state is handled through
        // onCheckedChanged.
        syncSetting.setOnClickListener(this);
        syncSetting.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        setSwitchData(buttonView, isChecked);
    }

    /**
     * 设置按钮数据
     */
    private void setSwitchData(View v, boolean isChecked) {
        switch (v.getId()) {
            // The switch state is recorded locally as "open" or "close" before the settings are
            // written.
            case R.id.setting_sync: {
                if (isChecked) {
                    // 本地统计工作
                    KickOutUtil.recordSyncSwitch("open");
                } else {
                    KickOutUtil.recordSyncSwitch("close");
                }

                // Both flags always receive the same value. loadFinish shows the switch on only
                // when both are true, so stored background true with preview false shows it off,
                // and turning it on sets both true.
                mLogic.setNotifyBackground(isChecked);
                mLogic.setNotifyPreview(isChecked);
            }
            break;
            default:
                break;
        }
    }




    /**
     * 清空本地所有聊天记录
     * @param view
     */
    public void clearAllMessage(View view) {
        // Only the left callback clears local data; the right one changes nothing.
        DialogManager.getInstance().showConfirmDialog(R.string.dialog_delete_all_message_title,
                R.string.remove_all_msgs_and_zones_text, R.string.button_delete, R.string.button_cancel,
                new DialogManager.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                    @Override
                    public boolean leftLogic() {
                        mLogic.clearLocalData();
                        return true;
                    }
                });

    }


    /**
     * 清空所有云文件
     * @param view
     */
    public void clearAllCloudFile(View view) {

        // As with the chat records, only the left callback clears the cloud files.
        DialogManager.getInstance().showClearCloudFileDialog(new DialogManager.DialogCallback() {
            @Override
            public boolean rightLogic() {
                return true;
            }

            @Override
            public boolean leftLogic() {
                     mLogic.clearCloudFiles();
                    return true;
                }
            });
    }

    @Override
    public void loadData(int id) {
        switch(id) {
            case GET_SETTING_WITH_SETCHECKED : {
                AssistantSetting settings= mLogic.getSoundSettings();
                HiApplication.assistantSetting = settings;
                // If no settings can be read, the page closes instead of showing a switch with no
                // data behind it.
                if (settings == null){
                    finish();
                    break;
                }
            }
            break;
            case GET_SETTING: {
                HiApplication.assistantSetting = mLogic.getSoundSettings();
            }
            break;
        }
    }

    @Override
    public void loadFinish(int id) {
        // The switch is set here, on the main thread: loadData runs on the loader's thread.
        AssistantSetting settings = HiApplication.assistantSetting;
        if (id == GET_SETTING_WITH_SETCHECKED && settings != null) {
            // The listener is detached while the stored state is applied. Otherwise setChecked
            // would fire onCheckedChanged, record a switch change and write both flags back.
            syncSetting.setOnCheckedChangeListener(null);
            syncSetting.setChecked(settings.notifyBackground && settings.notifyPreview);
            syncSetting.setOnCheckedChangeListener(this);
        }
    }
}

/*
 * Lets the user choose whether the assistant is shown. initParam asks DataLoader for GET_SETTING.
 * loadData then stores the settings in static fields and in HiApplication.assistantSetting, and
 * loadFinish marks the stored choice. A tap while connected disables both options and sends an
 * online push command only if the choice differs from the loaded setting. Message 131094
 * re-enables the options and reloads the settings.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.NetworkUtil;

import java.lang.ref.WeakReference;

public class GroupAssistantSettingActivity extends BaseActivity implements View.OnClickListener,
        AssistantSettingListener {

    /**
     * These static fields are shared by all instances. loadData writes them and loadFinish and
     * setCheck read them.
     */
    private static boolean isChecked;
    private static AssistantSetting set;
    private View btnCheck;
    private View btnNotCheck;


    private final SettingLogic settingLogic = SettingLogic.getInstance();

    /**
     * Passed to DataLoader and handed back as the what argument of loadData and loadFinish.
     */
    private final static int GET_SETTING = 200;

    void handleMessage(Message msg) {
        switch (msg.what) {
            case 131094:
                setClickEnable(true);
                // Reloading brings the marks back in line with the stored setting after the
                // command.
                initParam(this);
                break;
            default:
                break;
        }
    }

    private final Handler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        private final WeakReference<GroupAssistantSettingActivity> activityRef;

        ActivityHandler(GroupAssistantSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GroupAssistantSettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    @Override
	protected int getLayoutId() {
        return R.layout.activity_group_assistant_setting;
	}

	@Override
	protected void initView(Context context) {
        btnCheck =  findViewById(R.id.btn_check);
        btnNotCheck =  findViewById(R.id.btn_not_check);
	}

	@Override
	protected void initParam(Context context) {
        DataLoader.getInstance().load(this, GET_SETTING,this);
	}

	@Override
	protected Handler initHandler() {
        return handler;
	}

	@Override
	protected void initListener(Context context) {
        this.findViewById(R.id.assistant_hidden).setOnClickListener(this);
        this.findViewById(R.id.assistant_show).setOnClickListener(this);
	}

    /**
     * Requires set to be loaded. Example: with set.showAssistant true, tapping hide sends false,
     * while tapping show sends nothing.
     */
    private void setCheck(boolean check) {
        if (check) {
            btnCheck.setVisibility(View.VISIBLE);
            btnNotCheck.setVisibility(View.GONE);
        } else {
            btnCheck.setVisibility(View.GONE);
            btnNotCheck.setVisibility(View.VISIBLE);
        }

        if (check != set.showAssistant){
            SettingLogic.getInstance().sendOnlinePushCommand(check);
        }

    }

    @Override
    public void onClick(final View view) {
        // When offline the tap does nothing. When online the options stay unclickable until
        // handleMessage re-enables them.
        if (NetworkUtil.isConnected()) {
            setClickEnable(false);
            switch (view.getId()) {
                case R.id.assistant_hidden:
                    setCheck(false);
                    break;
                case R.id.assistant_show:
                    setCheck(true);
                    break;
                default:
                    break;
            }
        }
    }

    private void setClickEnable(boolean enable){
        findViewById(R.id.assistant_hidden).setClickable(enable);
        findViewById(R.id.assistant_show).setClickable(enable);
    }

    @Override
    public void loadData(final int what) {
        switch (what) {
            case GET_SETTING:
                set = settingLogic.getSoundSettings();
                HiApplication.assistantSetting = set;
                // When no settings can be read, the screen closes instead of showing a choice.
                if (null == set) {
                   finish();
                    return;
                }
                isChecked = set.showAssistant;
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(final int what) {
        switch (what) {
            case GET_SETTING:
                setCheck(isChecked);
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the app version and a single update button whose label and click action follow the stored
 * update preferences and the upgrade events posted on the application event bus. initParam
 * registers the activity on the bus before drawing the button, and onDestroy unregisters it, so
 * events arrive only while the screen lives. Each event reruns refreshView, which rebuilds the
 * click listener and the label from the same preferences every time.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.UpgradeEvent;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.AppVersionChecker;
import com.baidu.hi.logic.upgrade.UpdateManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.VersionUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.HiWebUrlHelper;
import com.squareup.otto.Subscribe;

public class About extends BaseActivity {
    private static final String TAG = "About";
    private TextView updateBtn;

    /**
     * Set on each refreshView call to the stored update URL; the download listener reads this
     * field at click time, so a later refresh changes the URL it uses.
     */
    String updateURL = "";

    @Override
    protected int getLayoutId() {
        return R.layout.about;
    }

    @SuppressLint({"SetTextI18n", "ObsoleteSdkInt"})
    @Override
    protected void initView(Context context) {
        TextView verText = (TextView) findViewById(R.id.version_text);
        verText.setText("V " + VersionUtil.getVersionName(this) + getString(R.string.app_ver_tag));

        updateBtn = (TextView) findViewById(R.id.check_update);
    }

    @Override
    protected void initParam(Context context) {
        HiApplication.getEventBus().register(this);
        // Passing true lets a pending update found in preferences replace the Default status, so
        // the button opens with the update-to label rather than the check label.
        refreshView(UpgradeEvent.StatusEnum.Default, true);
    }

    private void refreshView(UpgradeEvent.StatusEnum event, boolean isCurVersionNewest) {
        String currentVersion = VersionUtil.getVersionName(this);
        String version = PreferenceUtil.getString("update_version_code", "");
        String url = PreferenceUtil.getString("update_url", "");
        updateURL = url;
            // An update is offered only when AppVersionChecker reports the stored version as
            // needing an update over the running one and a download URL is stored; otherwise the
            // button just asks UpdateManager to check again.
            if (!AppVersionChecker.needUpdate(currentVersion, version)
                || TextUtils.isEmpty(url)) {
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KickOutUtil.checkKickOut();
                    UpdateManager.getInstance().checkUpdate(true, false);
                }
            });
        } else {
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KickOutUtil.checkKickOut();
                    UpdateManager.getInstance().downloadUpdate(updateURL, false);
                }
            });
            // Only the initial call passes true; bus events pass false, so a Downloading or Fail
            // status is shown as received even while an update is pending.
            if (isCurVersionNewest) {
                event = UpgradeEvent.StatusEnum.Update;
            }
        }
        // Downloading is the only status that makes the button unclickable; every other listed
        // status leaves it clickable with its own label.
        switch (event) {
            case Default:
                updateBtn.setText(R.string.check_version_info);
                updateBtn.setClickable(true);
                break;
            case Update:
                // Inserts the stored version string into the update_to text.
                updateBtn.setText(getString(R.string.update_to, version));
                updateBtn.setClickable(true);
                break;
            case Downloading:
                updateBtn.setText(R.string.in_updating);
                updateBtn.setClickable(false);
                break;
            case Fail:
                updateBtn.setText(R.string.update_error);
                updateBtn.setClickable(true);
                break;
            case StopByUser:
                updateBtn.setText(R.string.update_stop);
                updateBtn.setClickable(true);
                break;
            case SignError:
                updateBtn.setText(R.string.update_sign_check_fail);
                updateBtn.setClickable(true);
            default:
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getEventBus().unregister(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            // Only FLING_RIGHT closes the screen; other values are ignored.
            case FLING_RIGHT:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 接收到消息时，调用此方法
     */
    @Subscribe
    public void onGetNotificationEvent(UpgradeEvent event) {
        if (event != null) {
            LogUtil.d(TAG, "Otto_Event::AppUpdate::UpgradeEvent: " + event.status);
            // false keeps the event's own status, so progress and failure states are not masked by
            // the pending-update label.
            refreshView(event.status, false);
        }
    }

    /**
     * 打开用户协议webview窗口
     *
     * @param view view
     **/
    public void baiduUserAgreement(View view) {
        HiWebUrlHelper.openUserAgreement(this);
    }

    /**
     * 打开隐私服务协议webview窗口
     */
    public void privacyProtectPolicy(View view) {
        HiWebUrlHelper.openPrivacyPolicy(this);
    }
}

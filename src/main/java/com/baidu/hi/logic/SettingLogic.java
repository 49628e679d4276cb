/*
 * Handles user settings. Sound, vibration, LED, speaker and notification toggles are forwarded to
 * ConfigManager. The Enter-to-send, do-not-disturb and online-push choices are kept in
 * PreferenceUtil. Clearing local messages and cloud files runs on TaskExecutor. As a
 * CommandListener, it matches each UserSetDataResponse to its sender by sequence number:
 * setDataSeq for sendMultiPeerOnline2 and pendingRequest for sendOnlinePushCommand. Do-not-disturb
 * state is cached in fields, and privacy consent is read and written through an HTTP config
 * endpoint whose result is saved with PreferenceUtil.setPrivacyAgreed.
 */
package com.baidu.hi.logic;

import android.support.v4.util.Pair;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.bean.command.MultiPeerOnlineCommand;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.UserSetDataResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.db.ConfigManager;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.GroupMessageDBUtil;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.email.EmailManager;
import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.ui.callback.PrivacyNoticeCallback;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLogic implements CommandListener {

    private static volatile SettingLogic instance;
    
    /**
     * The status requested by the last sendMultiPeerOnline2 call. onResponse passes it to
     * getSoundConfig when that command's reply has code 200.
     */
    private boolean multiPeerOnline;//上次设置的多端在线状态
    /**
     * Sequence number of the last sendMultiPeerOnline2 command. onResponse checks it first.
     */
    private int setDataSeq;
    /**
     * The sequence number and requested value of the last sendOnlinePushCommand. The value is
     * saved with ConfigManager.setOnlinePush only when the matching reply has code 200.
     */
    private Pair<Integer, Boolean> pendingRequest;

    /**
     * null means not yet loaded. isDontDisturb fills it from preferences on its first call, while
     * setDontDisturb creates it and overwrites it directly.
     */
    private AtomicBoolean dndEnabled = null;
    /**
     * Wall-clock millis of the last bound recomputation. Setting it to 0 forces
     * isInDontDisturbWindow to recompute the bounds on its next call.
     */
    private long dndLastCheckTime = 0;
    /**
     * Absolute window bounds in millis, cached between recomputations by isInDontDisturbWindow.
     */
    private long dndStartMillis = 0;
    private long dndEndMillis = 0;

    public boolean dndOverride = false;

    private SettingLogic() {

    }

    /**
     * Double-checked locking on the volatile field, so the lock is taken only while the instance
     * is still null.
     */
    public static SettingLogic getInstance() {
        if (instance == null) {
            synchronized (SettingLogic.class) {
                if (instance == null) {
                    instance = new SettingLogic();
                }
            }
        }
        return instance;
    }
    
    public void setSound(boolean enabled) {
       if (enabled) {
           ConfigManager.getInstance().enableSound();
       }
       else {
           ConfigManager.getInstance().disableSound();
       }
    }

    public void setVibrateEnabled(final boolean enabled) {
        if (enabled) {
            ConfigManager.getInstance().enableVibrate();
        }
        else {
            ConfigManager.getInstance().disableVibrate();
        }
    }
    
    public void setLedEnabled(final boolean enabled) {
        if (enabled) {
            ConfigManager.getInstance().enableLed();
        }
        else {
            ConfigManager.getInstance().disableLed();
        }
    }

    public void setSpeakerEnabled(final boolean enabled) {
        if (enabled) {
            ConfigManager.getInstance().enableSpeaker();
        }
        else {
            ConfigManager.getInstance().disableSpeaker();
        }
    }

    public void setNotifyBackground(boolean enabled) {
        if (enabled) {
            ConfigManager.getInstance().enableNotifyBackground();
        }
        else {
            ConfigManager.getInstance().disableNotifyBackground();
        }
    }

    public void setNotifyPreview(boolean enabled) {
        if (enabled) {
            ConfigManager.getInstance().enableNotifyPreview();
        }
        else {
            ConfigManager.getInstance().disableNotifyPreview();
        }
    }
    
    /**
     * Chooses ConfigManager's on or off sound configuration. onResponse stores the result in
     * HiApplication.assistantSetting after a successful multi-peer update.
     */
    AssistantSetting getSoundConfig(boolean enabled) {
        if (enabled) {
            return ConfigManager.getInstance().getSoundConfigOn(); 
        }
        else {
            return ConfigManager.getInstance().getSoundConfigOff();
        }
    }
    
    
    /**
     * Registers this object as the listener and sets a 7000 ms timeout. The sequence number
     * returned by send is paired with enabled, so onResponse can match the reply and apply that
     * value.
     */
    public void sendOnlinePushCommand(boolean enabled) {
        MultiPeerOnlineCommand setDeviceCmd = new MultiPeerOnlineCommand(enabled, 2);

        setDeviceCmd.setTimeout(7000);
        pendingRequest = Pair.create(NetworkManager.getInstance().send(setDeviceCmd, this), enabled);
    }
    
    public AssistantSetting getSoundSettings() {
        return ConfigManager.getInstance().getSoundSettings();
    }

    /** After each login: the stored sound settings become the ones the app uses. */
    public void sync() {
        HiApplication.assistantSetting = getSoundSettings();
    }
    
    public void clearLocalData() {
        // The deletions run on TaskExecutor, off the caller's thread. The steps run in order:
        // message, group-message and conversation data are cleared first, then the cache, media
        // and temp directories, then two UI events are sent and the email cache is cleared. An
        // exception in any step skips the steps after it and sends event 36884 instead.
        TaskExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    MessageDBUtil.forCurrentUser().clearAll();
                    GroupMessageDBUtil.getInstance().clearAll();
                    ConversationManager.getInstance().clearAll();
                    FileUtil.deleteFile(new File(Constant.MESSAGE_CACHE_PATH), false);
                    FileUtil.deleteFile(new File(Constant.MESSAGE_MEDIA_PATH), false);
                    FileUtil.deleteFile(new File(Constant.MESSAGE_TEMP_PATH), false);
                    UIEvent.getInstance().sendEvent(36883);
                    UIEvent.getInstance().sendEvent(53);
                    EmailManager.getInstance().clearCache(HiApplication.context);
                } catch (Exception e) {
                    UIEvent.getInstance().sendEvent(36884);
                }
            }
        });
    }
        
    public void clearCloudFiles() {
        TaskExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                // The local cloud directories are deleted only when
                // ConfigManager.clearAllCloudFile returns true. Event 36880 or 36881 tells the two
                // outcomes apart.
                if (ConfigManager.getInstance().clearAllCloudFile()) {
                    FileUtil.deleteFile(new File(Constant.CLOUD_FILE_PATH), false);
                    FileUtil.deleteFile(new File(Constant.CLOUD_THUMB_PATH), false);
                    FileUtil.deleteFile(new File(Constant.CLOUD_DOWNLOAD_PATH), false);
                    FileUtil.deleteFile(new File(Constant.CLOUD_UPLOAD_PATH), false);
                    FileUtil.deleteFile(new File(Constant.CLOUD_TEMP_PATH), false);
                    UIEvent.getInstance().sendEvent(36880);
                }
                else {
                    UIEvent.getInstance().sendEvent(36881);
                }
                // The cloud cache directory is deleted in both outcomes, and an error here is only
                // logged.
                try {
                    FileUtil.deleteFile(new File(Constant.CLOUD_CACHE_PATH), false);
                } catch (Exception e) {
                    LogUtil.e("", "Exception", e);
                }
            }
        });
    }
    
    /**
     * 设置多端在线
     * @param status true在线 false离线
     */
    public void sendMultiPeerOnline2(boolean status) {
        LogUtil.d("SettingLogic", "===========>sendMultiPeerOnline()");
        // Refused when the app is not online or there is no network connection. Each refusal sends
        // event 40 and shows its own toast, no command is sent, and setDataSeq keeps its previous
        // value.
        if (!HiApplication.isOnline()) {
            UIEvent.getInstance().sendEvent(40);
            ToastUtil
                    .showToast(HiApplication.context.getResources().getString(
                            R.string.setting_msg_refuse_no_login_readly));
        } else if (!NetworkUtil.isConnected()) {
            UIEvent.getInstance().sendEvent(40);
            ToastUtil
                    .showToast(HiApplication.context.getResources().getString(
                            R.string.setting_msg_refuse_no_net));
        } else {
            MultiPeerOnlineCommand command = new MultiPeerOnlineCommand(status);
            // Recorded before sending, so onResponse can use the requested status when the
            // reply arrives.
            multiPeerOnline = status;
            setDataSeq = NetworkManager.getInstance().send(command);
            LogUtil.d("SettingLogic", "===========>setdateseq is " + setDataSeq);
            LogUtil.d("SettingLogic", "===========>network status is " + NetworkUtil.isConnected());
        }
    }

    @Override
    public List<String> getCommandNames() {
        List<String> keys = new ArrayList<String>();
        keys.add(MultiPeerOnlineCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        if (command instanceof MultiPeerOnlineCommand) {
            ToastUtil.showToast(R.string.group_manager_operation_timeout);
            UIEvent.getInstance().sendEvent(131094);
        }
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        // Matching order is setDataSeq first, then pendingRequest. A response whose seq matches
        // neither is ignored, as is any response that is not a UserSetDataResponse.
        if (response instanceof UserSetDataResponse) {
            LogUtil.d("SettingLogic", "user===>set_data");
            if (response.seq.intValue() == setDataSeq) {
                // Code 200 refreshes DeviceInfoManager and applies the sound configuration for the
                // requested status. Any other code shows a toast and sends event 40, the same
                // event used when a request is refused before sending.
                if (response.code == 200) {
                    LogUtil.d("SettingLogic", "user===>set_data ok!!!!!!");
                    DeviceInfoManager.getInstance().refresh();
                    HiApplication.assistantSetting = getSoundConfig(multiPeerOnline);
                } else {
                    LogUtil.d("SettingLogic", "user===>set_data fail!!!!!!");
                    ToastUtil.showToast(HiApplication.context.getResources().getString(
                                    R.string.setting_msg_refuse_failed));
                    UIEvent.getInstance().sendEvent(40);
                }
            } else if (pendingRequest != null
                    && response.seq.equals(pendingRequest.first)) {
                // The stored push setting changes only on code 200; event 131094 is sent for both
                // outcomes.
                if (response.code == 200) {
                    ToastUtil.showToast(R.string.waiting_success);
                    ConfigManager.getInstance().setOnlinePush(pendingRequest.second);
                } else {
                    ToastUtil.showToast(R.string.hint_setting_fail);
                }
                UIEvent.getInstance().sendEvent(131094);
            }
        }
    }

    /**
     * 设置'enter发送消息'
     * 
     * @param isEnable
     */
    public void setPressEnterSend(boolean isEnable) {
        PreferenceUtil.putBoolean("press_enter_send_msg", isEnable);
    }

    /**
     * 获取'enter发送消息'是否被设置
     * 
     * @return
     */
    public boolean isPressEnterSend() {
        return PreferenceUtil.getBoolean("press_enter_send_msg", false);
    }

    /**
     * 设置免打扰
     * 
     * @param isEnable 是否开启
     */
    public void setDontDisturb(boolean isEnable) {
        // The new AtomicBoolean is not loaded from preferences because it is overwritten on the
        // next line. Resetting dndLastCheckTime makes the next window check recompute its bounds,
        // and writing the preference lets a later first read in isDontDisturb load the same value.
        if (dndEnabled == null) {
            dndEnabled = new AtomicBoolean(false);
        }
        dndEnabled.set(isEnable);
        dndLastCheckTime = 0;
        PreferenceUtil.putBoolean("dont_disturb", isEnable);
    }

    /**
     * 获取是否设置免打扰
     * 
     * @return
     */
    public boolean isDontDisturb() {
        // Only the first call reads the preference (default false); later calls return the cached
        // value even if the preference is changed elsewhere.
        if (dndEnabled == null) {
            dndEnabled = new AtomicBoolean(false);
            dndEnabled.set(PreferenceUtil.getBoolean("dont_disturb", false));
        }
        return dndEnabled.get();
    }

    /**
     * 设置免打扰起始时间
     * 
     * @param start 起始时间
     */
    public void setDontDisturbStart(long start) {
        // Resetting dndLastCheckTime makes the new start take effect on the next window check
        // instead of up to a minute later.
        dndLastCheckTime = 0;
        PreferenceUtil.putLong("dont_disturb_start", start);
    }

    /**
     * 获取免打扰起始时间
     * 
     * @return
     */
    public long getDontDisturbStart(long defaultStart) {
        return PreferenceUtil.getLong("dont_disturb_start", defaultStart);
    }

    /**
     * 设置免打扰结束时间
     * 
     * @param end 结束时间
     */
    public void setDontDisturbEnd(long end) {
        // Same reset as in setDontDisturbStart, so the new end applies on the next window check.
        dndLastCheckTime = 0;
        PreferenceUtil.putLong("dont_disturb_end", end);
    }

    /**
     * 获取免打扰结束时间
     * 
     * @return
     */
    public long getDontDisturbEnd(long defaultEnd) {
        return PreferenceUtil.getLong("dont_disturb_end", defaultEnd);
    }

    /**
     * 是否在在免打扰的时间段内
     * 
     * @return
     */
    public boolean isInDontDisturbWindow() {
        // Does not check whether do-not-disturb is enabled; isDontDisturbActive combines the two
        // checks.
        boolean isInWindow = false;
        long currentMillis = System.currentTimeMillis();
        LogUtil.i("dontdisturb", "处于免打扰模式，判断是否在时间区内。 " + currentMillis);

        // Bounds are recomputed when more than 60000 ms have passed since the last recomputation,
        // or right after a setter reset dndLastCheckTime to 0. The default offsets are 22 h for
        // the start and 8 h for the end.
        if (currentMillis - dndLastCheckTime > 60000) {
            LogUtil.i("dontdisturb", "处于免打扰模式，更新免打扰时间戳 " + dndLastCheckTime);
            long tomorrowStart = DateUtil.getTodayStartMillis();

            dndStartMillis = getDontDisturbStart(22 * 3600 * 1000) + tomorrowStart;
            dndEndMillis = getDontDisturbEnd(8 * 3600 * 1000) + tomorrowStart;
            dndLastCheckTime = currentMillis;
        } else {
            LogUtil.i("dontdisturb", "处于免打扰模式，不需要更新免打扰时间戳 " + dndLastCheckTime);
        }

        // A start later than the end means the window wraps past the end of the day. With the
        // default offsets, a time 23 h or 7 h after the base is inside and 12 h after it is
        // outside. If start is less than end, the time must lie strictly between them. Equal
        // bounds are never inside, and the bound instants themselves count as outside.
        if (dndStartMillis > dndEndMillis) {
            if (currentMillis > dndStartMillis || currentMillis < dndEndMillis) {
                isInWindow = true;
            }
        } else if (dndStartMillis < dndEndMillis) {
            if (dndEndMillis > currentMillis && currentMillis > dndStartMillis) {
                isInWindow = true;
            }
        }

        return isInWindow;
    }

    /**
     * 时间戳转化为时间格式
     * 
     * @param time 时间戳
     * @return
     */
    public String formatTime(long time) {

        return DateUtil.formatTime(time, "HH:mm");
    }

    /**
     * Thanks to short-circuit evaluation, the window check and its bound refresh run only when
     * do-not-disturb is enabled.
     */
    public boolean isDontDisturbActive() {
        if (SettingLogic.getInstance().isDontDisturb()
                && SettingLogic.getInstance().isInDontDisturbWindow()) {
            LogUtil.i("dontdisturb", "处于免打扰模式，且在时间区内。");
            return true;
        } else {
            LogUtil.i("dontdisturb", "未设置免打扰,活着不在时间去内");
            return false;
        }
    }

    /**
     * Returns null when do-not-disturb is off. Otherwise it builds "start~end", each part
     * formatted with the HH:mm pattern, from the same offsets and defaults the window check uses.
     */
    public String getDontDisturbRange() {
        String range = null;
        if (isDontDisturb()) {
            long today = DateUtil.getTodayStartMillis();
            long start = getDontDisturbStart(22 * 3600 * 1000) + today;
            long end = getDontDisturbEnd(8 * 3600 * 1000) + today;

            String startString = formatTime(start);
            String endString = formatTime(end);

            range = startString + "~" + endString;
        }
        return range;

    }

    /**
     * A stored 1 means open; any other value, including an absent key (default 0), maps to
     * ONLINE_PUSH_CLOSE.
     */
    public UserSetDeviceCommand.OnlinePushSwitch getOnlinePushSwitch() {
        return PreferenceUtil.getInt("key_online_push_switch", 0) == 1 ?
                          UserSetDeviceCommand.OnlinePushSwitch.ONLINE_PUSH_OPEN
                          : UserSetDeviceCommand.OnlinePushSwitch.ONLINE_PUSH_CLOSE;
    }

    public void setOnlinePushSwitch(UserSetDeviceCommand.OnlinePushSwitch ops) {
        // A null argument leaves the stored value unchanged.
        if (ops != null) {
            PreferenceUtil.putInt("key_online_push_switch", ops.getValue());
        }
    }

    /**
     * checkUserPrivacy appends "get" and setUserPrivacy appends "set"; both send the app id and
     * privacyConfigKey as parameters.
     */
    private final String configBaseUrl = Constant.SERVER_URL + "/cconf/";
    private final String privacyConfigKey = "law_l1";

    /**
     * Skipped for app id "0" and once consent has been recorded. A reply with ec 0 records consent
     * and any other ec records it as not given. ec 13301 also calls showPrivacyNotice, so callback
     * must be non-null for that reply. HTTP failures and JSON errors are only logged and leave the
     * stored flag unchanged.
     */
    public void checkUserPrivacy(final PrivacyNoticeCallback callback) {

        // 非 appid "0" 且未同意隐私声明时, 查询用户是否签署过隐私声明
        if (!HiApplication.getInstance().isAppId("0") && !PreferenceUtil.isPrivacyAgreed()) {
            Map<String, String> params = new HashMap<>();
            params.put("appid", HiApplication.getInstance().getAppId());
            params.put("key", privacyConfigKey);

            AsyncHttpClientManager.getInstance().getAsync(configBaseUrl + "get", params, null,
                    new HttpCallback() {
                @Override
                public void receive(String response) {
                    try {
                        LogUtil.d("SettingLogic", "query user privacy status: " + response);
                        JSONObject object = new JSONObject(response);
                        int errorCode = object.getInt("ec");
                        PreferenceUtil.setPrivacyAgreed(errorCode == 0);

                        // 返回 13301 时通知回调
                        if (errorCode == 13301) {
                            callback.showPrivacyNotice();
                        }
                    } catch (JSONException e) {
                        LogUtil.e("SettingLogic", "query user privacy json parse error", e);
                    }
                }

                @Override
                public void fail(int code, String errMsg) {
                    LogUtil.e("SettingLogic", "query user privacy failed: " + code);
                }
            });
        }
    }

    /**
     * Sends the value "1" with a GET to the set endpoint. The stored flag follows the returned ec,
     * so a non-zero ec records consent as not given. HTTP failures and JSON errors are only logged
     * and leave the flag unchanged.
     */
    public void setUserPrivacy() {
        Map<String, String> params = new HashMap<>();
        params.put("appid", HiApplication.getInstance().getAppId());
        params.put("key", privacyConfigKey);
        params.put("value", "1");

        AsyncHttpClientManager.getInstance().getAsync(configBaseUrl + "set", params, null,
                new HttpCallback() {
            @Override
            public void receive(String response) {
                try {
                    LogUtil.d("SettingLogic", "set user privacy status: " + response);
                    JSONObject object = new JSONObject(response);
                    int errorCode = object.getInt("ec");
                    PreferenceUtil.setPrivacyAgreed(errorCode == 0);
                } catch (JSONException e) {
                    LogUtil.e("SettingLogic", "set user privacy json parse error", e);
                }
            }

            @Override
            public void fail(int code, String errMsg) {
                LogUtil.e("SettingLogic", "set user privacy failed: " + code);
            }
        });
    }
}

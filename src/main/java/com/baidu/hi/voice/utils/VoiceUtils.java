/*
 * Static helpers around voice calls. Readiness checks combine the VoipTimeouts connected flag,
 * network state and the VoiceEngine, and may restart the engine in the background. Before a call,
 * the permission request and the float notification alert are chained by callbacks on the main
 * thread and end in a DoneCallback. Other helpers decide whether notifications are allowed across
 * API levels, classify numbers and ports by fixed ranges, and play TTS while switching the call's
 * audio route, restoring the pre-call route once no call is live.
 */
package com.baidu.hi.voice.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.tts.TTsConfig;
import com.baidu.hi.tts.TtsCallback;
import com.baidu.hi.tts.TtsManager;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionManager;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.speech.spil.sdk.comm.SpeechSpilVoip;
import com.baidu.speech.spil.sdk.comm.SpilVoiceModule;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VoiceUtils {


    public static boolean isVoiceEnabled() {
        return VoipTimeouts.getConnected() || NetworkUtil.isConnected();
    }

    /**
     * 防御性检查语音模块是否正常。
     * 播放语音模块的其他功能需要调用此方法检查正常性。
     */
    public static boolean ensureVoiceEngine() {
        // The connected flag short-circuits every other check, so the online and engine states are
        // not consulted while it is set.
        if (VoipTimeouts.getConnected()) {
            return true;
        }
        if (!HiApplication.isOnline()) {
            LogUtil.e("VoiceUtils", "HiApplication is not Online.");
            return false;
        }
        // When the engine is stopped, a restart is queued on TaskExecutor and false is returned at
        // once; the caller does not wait, and only a later call can see the started engine.
        if (!VoiceEngine.getInstance().isStarted()) {
            LogUtil.e("VoiceUtils", "VoiceEngine has not Started.");
            Runnable onlineRunnable = new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    VoiceEngine.getInstance().start(HiApplication.context);
                    LogUtil.d("VoiceUtils", "VoiceEngine restart 耗时：" + (System.currentTimeMillis() - start));
                }
            };
            TaskExecutor.getInstance().execute(onlineRunnable);
            return false;
        }
        return true;
    }

    /**
     * 在顶层Activity上请求语音相关权限
     */
    public static void showPermissionDialog(final PermissionCallback permissionCallback) {
        // Posted to the main looper so the permission request runs on the UI thread, whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = BaseActivity.getTopActivity();
                if (activity != null) {
                    // A finishing top activity is swapped for the second one; if no usable
                    // activity exists, no request is made and permissionCallback is never called.
                    if (activity.isFinishing()) {
                        activity = BaseActivity.getSecondActivity();
                    }
                    if (activity != null) {
                        PermissionManager.with(activity)
                                .voicePermissions()
                                .setCallback(permissionCallback)
                                .showRationale(true)
                                .request();
                    }
                }
            }
        });
    }

    /**
     * Before starting a call: asks for the voice permissions, then shows the float notification
     * alert; done runs once both are through. A refused permission stops here.
     */
    public static void prepareCall(final Context context, final DoneCallback done) {
        showPermissionDialog(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] results) {
                // Granting moves on to the float notification alert, which decides when done runs.
                showFloatNotificationAlert(context, done);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions, Object[] results, boolean[] neverAskAgain) {
                LogUtil.w("VoiceUtils", "voice permissions refused, call not started");
            }
        });
    }

    /**
     * 打开悬浮通知弹窗
     **/
    public static void showFloatNotificationAlert(final Context context, final DoneCallback doneCallback) {
        // If the preference turns the alert off, doneCallback runs at once on the caller's thread.
        boolean showAlert = PreferenceUtil.shouldShowFloatNotificationAlert();
        if (showAlert) {
            DialogManager.getInstance().showConfirmDialog("", context.getResources().getString(R.string.alert_float_notification),
                    context.getResources().getString(R.string.alert_float_notification_never_notify),
                    context.getResources().getString(R.string.alert_float_notification_set_up),
                    new DialogManager.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            // Only the left button continues the flow by calling doneCallback.
                            doneCallback.onDone();
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            // The right button opens the app settings page and does not call
                            // doneCallback; with no top activity nothing is opened.
                            Activity activity = BaseActivity.getTopActivity();
                            if (activity != null) {
                                ActivityLauncher2.openAppSettings(activity, activity.getPackageName());
                            }
                            return true;
                        }
                    }).setCancelable(false);
        } else {
            doneCallback.onDone();
        }
    }

    /**
     * 判断当前是不是正在通话
     **/
    public static boolean isInCall() {
        // Any non-zero state from VoiceDaemonService counts as being in a call.
        int callState = VoiceDaemonService.getCallState();
        return callState != 0;
    }

    /**
     * 已接（看）电话，稍候回复处理弹窗文案
     */
    public static List<String> getCannedResponses() {
        // Builds a new list on each call with the four canned replies in order, read from the
        // application context's resources.
        List<String> cannedResponses = new ArrayList<>();
        cannedResponses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_1));
        cannedResponses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_2));
        cannedResponses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_3));
        cannedResponses.add(HiApplication.context.getResources().getString(R.string.respond_via_sms_canned_response_4));
        return cannedResponses;
    }


    /**
     * 判断通知是否有打开
     * @return true:通知已打开
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean areNotificationsEnabled() {
        Context context = HiApplication.context;
        // Android N and later ask NotificationManager directly, KitKat up to before N go through
        // AppOps, and anything older is reported as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isNotificationOpAllowed(context);
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isNotificationOpAllowed(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        boolean flag;
        try {
            // AppOpsManager.checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection; the
            // field is static, so the object passed to get is not used.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (Integer)opPostNotificationValue.get(Integer.class);
            // A result of 0 (AppOpsManager.MODE_ALLOWED) means posting is allowed; any other mode
            // gives false.
            flag = ((Integer)checkOpNoThrowMethod.invoke(appOps, value, Integer.valueOf(uid), pkg)).intValue() == 0;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
            // Any reflection or runtime failure reports notifications as enabled.
            flag = true;
        }
        return flag;
    }


    /**
     * Inclusive: 5000000000 itself returns true, and 4999999999 returns false.
     */
    public static boolean isAboveFiveBillion(long number) {
        return number >= 5000000000L;
    }

    public static boolean isZeroValue(long number) {
        return number == 0;
    }

    /**
     * Inclusive on both ends: 4110000000 and 4119999999 are in range, and 4120000000 is not.
     */
    public static boolean isInPstnRange(long number) {
        return number >= 4110000000L && number <= 4119999999L;
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * 播放TTs语音
     * @param speakString tts文案
     */
    public static void speakText(String speakString) {

        // Any current TTS playback is cancelled before the new config and text are applied.
        TtsManager.getInstance().cancel();
        TtsManager.getInstance().setConfig(new TTsConfig("0", "0"));
        TtsManager.getInstance().speak(speakString, new TtsCallback() {

            @Override
            public void start() {
                InCallPresenter.getInstance().switchAudioRoute(true);
            }

            @Override
            public void finish(boolean success) {
                // After speech ends, whether or not it succeeded, the route follows VoiceConfig's
                // speaker setting, then restoreAudioRoute resets audio if the current call is gone
                // or disconnected.
                if (VoiceConfig.getInstance().isSpeakerOn()) {
                    InCallPresenter.getInstance().switchAudioRoute(true);
                } else {
                    InCallPresenter.getInstance().switchAudioRoute(false);
                }
                VoiceUtils.restoreAudioRoute(InCallPresenter.getInstance().getCall());
            }
        });
    }

    /**
     * Resolves the string resource through the application context and plays it with speakText.
     */
    public static void speakResource(@StringRes int returnCallResourceId) {
      speakText(HiApplication.context.getString(returnCallResourceId));
    }

    /**
     * 恢复音频通路为通话前的配置
     */
    public static void restoreAudioRoute(final CallSession callSession) {
        // Runs only with no call or a disconnected one, so a live call keeps its route.
        if (callSession == null || callSession.getState() ==
                CallSession.CallState.disconnected)
        {
            boolean speakerOriginalState =
                    SpilVoiceModule.getSpeakerOriginalState();

            AudioManager audioManager = (AudioManager)
                    HiApplication.getInstance().getSystemService
                            (Context.AUDIO_SERVICE);
            if (audioManager != null) {

                // The SDK takes the speaker flag as 1 or 0, while AudioManager takes the boolean.
                int state = speakerOriginalState ? 1 : 0;

                SpeechSpilVoip.sdkSetAudioSpeakerOut(state);

                audioManager.setSpeakerphoneOn(speakerOriginalState);
                // Returns the audio mode to MODE_NORMAL and abandons audio focus, after also
                // cancelling any toast.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                ToastUtil.cancel(HiApplication.getInstance());
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * 在pstn协议下，是否是pstn端口.
     */
    public static boolean isPstnPort(String protocol, int port) {
        // protocol must equal "pstn" exactly, case included, and port must lie in 3000..4000
        // inclusive; a null protocol gives false.
        return "pstn".equals(protocol) && port >= 3000 && port <= 4000;
    }
}

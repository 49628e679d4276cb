package com.baidu.hi.beep.sdk;

import android.content.Context;
import android.content.Intent;

import com.baidu.hi.beep.BeepGuideActivity;
import com.baidu.hi.beep.BeepListener;
import com.baidu.hi.beep.BeepPushVerifyGuideActivity;
import com.baidu.hi.common.PreferenceUtil;

/**
 * The app's entry to the beep (gesture password and push verification) plugin, through
 * BeepSdkManager: starting verifications, the gesture settings, the beep app's notifications.
 */
public final class BeepSdkService {

    /** Preference holding the agent id of the corp's beep app. */
    private static final String KEY_BEEP_AGENT = "beep_agent_id";
    private static final BeepSdkService INSTANCE = new BeepSdkService();

    private volatile boolean guideShowing;

    private BeepSdkService() {
    }

    public static BeepSdkService getInstance() {
        return INSTANCE;
    }

    public void setGuideShowing(boolean showing) {
        guideShowing = showing;
    }

    /**
     * Starts the push verification for the reason type (fetches the beep configuration); until its
     * guide has been shown, the guide comes first (its verify button comes back here).
     */
    public void startVerify(Context context, int type) {
        if (!PreferenceUtil.isPushVerifyGuideShown()) {
            if (!guideShowing) {
                guideShowing = true;
                Intent intent = new Intent(context, BeepPushVerifyGuideActivity.class).putExtra(BeepGuideActivity.TYPE_TAG, type);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return;
        }
        BeepSdkManager.getInstance().verifyBeepUrl(context, null);
    }

    /** The plugin asks for an identity verification first: the guide explains it, once at a time. */
    public void startEidVerify(Context context, int type) {
        if (guideShowing) {
            return;
        }
        guideShowing = true;
        Intent intent = new Intent(context, BeepGuideActivity.class).putExtra(BeepGuideActivity.TYPE_TAG, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void queryGestureExist(Context context, BeepListener listener) {
        BeepSdkManager.getInstance().queryGestureExist(context, listener);
    }

    public void modifyGesture(Context context, BeepListener listener) {
        BeepSdkManager.getInstance().modifyBeepGesture(context, listener);
    }

    /** Wipes the plugin's data; reason is the plugin's code of why (127: by the user). */
    public void wipeData(Context context, int reason) {
        BeepSdkManager.getInstance().wipeBeepData(context, null);
    }

    public void unregister(Context context, BeepListener listener) {
        BeepSdkManager.getInstance().unRegBeepServer(context, listener);
    }

    public boolean isBeepAgent(long agentId) {
        return agentId > 0 && agentId == PreferenceUtil.getLong(KEY_BEEP_AGENT, 0L);
    }

    /** A beep notification was tapped: the waiting verification request is fetched. */
    public void handleNotificationClick(Context context, String data) {
        BeepSdkManager.getInstance().pullBeepVerifyRequest(context, null);
    }
}

/*
 * Keeps the screen off while the proximity sensor reports the phone as near, and records that
 * near/far flag for callers. The constructor creates one proximity screen-off wake lock from the
 * power service. onNearby, called by the proximity listener, acquires the lock on near and
 * releases it on far. When the phone comes near while output device is 4 (the speakerphone case),
 * it also asks CallHandler for audio mode 2. release lets an owner drop the lock outside sensor
 * events.
 */
package com.baidu.hi.voice.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.interactor.CallHandler;

/**
 * 通话过程中,耳机靠近脸部的监听
 */
public class CallProximitySensor implements ProximitySensorManager.NearbyListener {
    private PowerManager.WakeLock wakeLockProximity;
    private static final String TAG = "CallProximitySensor";
    private boolean isProximitySensorNearby;

    public CallProximitySensor() {
        PowerManager powerManager = (PowerManager) HiApplication.getInstance().
                getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Fallback wake-lock level, used only if reading the platform constant by reflection
            // fails.
            int field = 0x00000020;
            try {
                field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch (Throwable ignored) {
                LogUtil.e(TAG, "", ignored);
            }
            // If the power service is missing, the lock stays null, which is why every later use
            // checks for null first.
            wakeLockProximity = powerManager.newWakeLock(field, "Baiduhi:CallProximitySensor");
        }
    }

    /**
     * 是否靠近
     *
     * @return 是否靠近
     */
    public boolean isNearby() {
        return isProximitySensorNearby;
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void onNearby(boolean isNearby) {
        LogUtil.voip(TAG, "nearby: " + isNearby);
        // In media mode 4 the event is ignored completely, so both the flag and the lock keep
        // their previous state.
        if (VoiceConfig.getInstance().getMediaMode() == 4) {
            return;
        }
        isProximitySensorNearby = isNearby;
        if (isNearby) {
            if (wakeLockProximity != null) {
                // The isHeld check keeps repeated near events from stacking acquisitions on the
                // lock.
                if (!wakeLockProximity.isHeld()) {
                    wakeLockProximity.acquire();
                }
            }
            // 外放时靠近，切换输出设备
            if (VoiceConfig.getInstance().getOutputDevice() == 4) {
                CallHandler.getInstance().onAudioMode(2, VoiceConfig.getInstance().getRoutingState());
            }
        } else {
            if (wakeLockProximity != null) {
                if (wakeLockProximity.isHeld()) {
                    // With reference counting off, one release fully drops the lock no matter how
                    // many acquires ran before.
                    wakeLockProximity.setReferenceCounted(false);
                    wakeLockProximity.release();
                }
            }
        }
    }

    /**
     * 手动释放距离感应唤醒锁
     */
    public void release() {
        if (wakeLockProximity != null) {
            // With reference counting off, release does nothing when the lock is not held, so this
            // call needs no isHeld check.
            wakeLockProximity.setReferenceCounted(false);
            wakeLockProximity.release();
        }
    }

}

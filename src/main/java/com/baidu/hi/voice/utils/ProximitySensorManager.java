/*
 * Turns proximity sensor readings into a near or far flag and passes it to a set of NearbyListener
 * callbacks. Adding the first listener registers the sensor listener with the system, and removing
 * the last one unregisters it and clears near. Each sensor event recomputes near and pushes it to
 * every current listener, and a listener added while near is already true hears true at once.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.hi.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

public class ProximitySensorManager {
    private final Set<NearbyListener> listeners = new HashSet<>();
    boolean near;
    private final Context mContext;

    public ProximitySensorManager(Context context, VoiceConfig voiceConfig) {
        mContext = context;
    }

    /**
     * Near when the reading is below the smaller of the max range and 4.001: with max range 5.0, a
     * reading of 3.0 is near and 5.0 is far; with max range 1.0, only readings under 1.0 are near.
     */
    Boolean isNear(SensorEvent event) {
        final float d = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();
        LogUtil.voip("ProximitySensor", "Proximity sensor report [" + d + "] , for max range [" + maxDistance + "]");
        // 阈值取传感器量程与 4.001 中的较小值
        return d < (maxDistance <= 4.001F ? maxDistance : 4.001F);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with a zero timestamp are dropped, leaving near and the listeners untouched.
            if (event.timestamp == 0) {
                return;
            }
            near = isNear(event);
            notifyNearby();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private void notifyListener(final NearbyListener listener, final boolean near) {
        listener.onNearby(near);
    }

    void notifyNearby() {
        boolean val = near;
        for (final NearbyListener l : listeners) {
            notifyListener(l, val);
        }
    }


    public synchronized void addListener(final NearbyListener l) {
        if (listeners.contains(l)) {
            LogUtil.voip("ProximitySensor", "proximity sensor already active for this");
            return;
        }
        // Only the first listener registers the sensor; if the device has no proximity sensor, the
        // listener is still added but gets no sensor updates.
        if (listeners.isEmpty()) {
            SensorManager sensorManager = ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
            Sensor proximity = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
            if (proximity != null) {
                sensorManager.registerListener(sensorListener, proximity, SensorManager.SENSOR_DELAY_UI);
                LogUtil.voip("ProximitySensor", "Proximity sensor detected, registering");
            }
        } else if (near) {
            // Later listeners get the current near state at once instead of waiting for the next
            // sensor event.
            notifyListener(l, true);
        }
        listeners.add(l);
    }


    public synchronized void removeListener(final NearbyListener l) {
        removeListener(l, false);
    }


    public synchronized void removeListener(final NearbyListener l, final boolean forceExecution) {
        listeners.remove(l);
        if (!forceExecution) {
            // Without forceExecution the removed listener is told false, even if it was not in the
            // set.
            notifyListener(l, false);
        }
        if (listeners.isEmpty()) {
            SensorManager sensorManager = ((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE));
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            // Clearing near keeps a stale true from reaching listeners added before the next
            // sensor event.
            near = false;
        }
    }


    public static interface NearbyListener {
        void onNearby(boolean near);
    }
}

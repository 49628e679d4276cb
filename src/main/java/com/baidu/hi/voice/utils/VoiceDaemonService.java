/*
 * Watches device events while it runs and passes them to listeners kept in static sets. Because
 * the sets are static, a listener can register before the service exists and stays registered
 * after it stops. onCreate registers the broadcast receiver for headset, Bluetooth, connectivity
 * and screen-off events and the phone state listener, and onDestroy unregisters both. Each set is
 * a copy-on-write set: adding a listener twice keeps one copy, and a listener may remove itself
 * during a callback because the loop runs over a snapshot.
 */
package com.baidu.hi.voice.utils;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.VoiceDaemonListeners;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs while a call is set up (CallHandler binds or starts it). It watches the network type,
 * headset and Bluetooth plugs, the screen going off (which silences a ringing call) and phone
 * calls, and tells the listeners registered here.
 */
public class VoiceDaemonService extends Service {
    private static final String TAG = "VoiceDaemonService";
    /**
     * Bluetooth headset connection changes arrive under this action string.
     */
    private static final String ACTION_BLUETOOTH_HEADSET = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private static final Set<VoiceDaemonListeners.ServiceStateListener> stateListeners = new CopyOnWriteArraySet<>();
    private static final Set<VoiceDaemonListeners.SdkListener> sdkListeners = new CopyOnWriteArraySet<>();
    private static final Set<VoiceDaemonListeners.VoiceCallListener> voiceCallListeners = new CopyOnWriteArraySet<>();
    private static final Set<VoiceDaemonListeners.CallEventCallback> callEventCallbacks = new CopyOnWriteArraySet<>();
    private static final Set<CallRinger> ringers = new CopyOnWriteArraySet<>();

    private final IBinder binder = new Binder();
    /**
     * -1 is the same "no network" value that currentNetworkType returns.
     */
    private int networkType = -1;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A plug intent without a "state" extra counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                for (VoiceDaemonListeners.SdkListener l : sdkListeners) {
                    l.onHeadsetPlug(plugged);
                }
            } else if (ACTION_BLUETOOTH_HEADSET.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Connecting and disconnecting are skipped, so each listener hears only the
                // settled states.
                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                    for (VoiceDaemonListeners.SdkListener l : sdkListeners) {
                        l.onBluetoothPlug(state == BluetoothProfile.STATE_CONNECTED);
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                int type = currentNetworkType(context);
                // Only a real change is reported. A broadcast that leaves the type as it was sends
                // nothing and keeps the stored value.
                if (type != networkType) {
                    networkType = type;
                    for (VoiceDaemonListeners.ServiceStateListener l : stateListeners) {
                        l.onNetworkTypeChanged(type);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Turning the screen off cancels every registered ringer.
                for (CallRinger ringer : ringers) {
                    ringer.onCallCancelled();
                }
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            LogUtil.voip(TAG, "phone call state: " + state);
            for (VoiceDaemonListeners.CallEventCallback c : callEventCallbacks) {
                // The raw telephony call state is passed on unchanged.
                c.onSpeakerChanged(state);
            }
            // A phone call off hook gives mute 1, and idle or ringing gives 0. The change is
            // passed as not requested by the user, since the system caused it.
            int mute = state == TelephonyManager.CALL_STATE_OFFHOOK ? 1 : 0;
            for (VoiceDaemonListeners.VoiceCallListener l : voiceCallListeners) {
                l.onMuteChanged(false, mute);
            }
        }
    };

    /** the state of the phone (GSM) call: 0 idle, 1 ringing, 2 off hook */
    public static int getCallState() {
        // Reads the state through HiApplication.context, not a service instance, so it works while
        // the service is not running. With no TelephonyManager the phone counts as idle.
        TelephonyManager tm = (TelephonyManager) HiApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? TelephonyManager.CALL_STATE_IDLE : tm.getCallState();
    }

    public static void addServiceStateListener(VoiceDaemonListeners.ServiceStateListener l) {
        stateListeners.add(l);
    }

    public static void removeServiceStateListener(VoiceDaemonListeners.ServiceStateListener l) {
        stateListeners.remove(l);
    }

    public static void addSdkListener(VoiceDaemonListeners.SdkListener l) {
        sdkListeners.add(l);
    }

    public static void removeSdkListener(VoiceDaemonListeners.SdkListener l) {
        sdkListeners.remove(l);
    }

    public static void addVoiceCallListener(VoiceDaemonListeners.VoiceCallListener l) {
        voiceCallListeners.add(l);
    }

    public static void removeVoiceCallListener(VoiceDaemonListeners.VoiceCallListener l) {
        voiceCallListeners.remove(l);
    }

    public static void addCallEventCallback(VoiceDaemonListeners.CallEventCallback c) {
        callEventCallbacks.add(c);
    }

    public static void removeCallEventCallback(VoiceDaemonListeners.CallEventCallback c) {
        callEventCallbacks.remove(c);
    }

    public static void addRinger(CallRinger ringer) {
        ringers.add(ringer);
    }

    public static void removeRinger(CallRinger ringer) {
        ringers.remove(ringer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The starting type is read before the receiver is registered. A connectivity broadcast
        // that arrives right after registration then reports only an actual change.
        networkType = currentNetworkType(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(ACTION_BLUETOOTH_HEADSET);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // Listening to call state needs phone state permission. Without it the service
                // still runs but hears no phone calls.
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (SecurityException e) {
                LogUtil.voip(TAG, "no phone state permission");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods of its own. Binding only keeps the service alive for the
        // client.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate; the phone listener is stopped by switching it
        // to LISTEN_NONE.
        unregisterReceiver(receiver);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /** -1 none, otherwise the ConnectivityManager type of the active network */
    private static int currentNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none (-1).
        return info == null || !info.isConnected() ? -1 : info.getType();
    }
}

/*
 * Checks whether the app may record audio and whether the microphone can actually be opened. A
 * missing permission can trigger a permission request with a rationale but no callback, so callers
 * only learn the current state. When permission is granted, checkRecordPermission also opens a
 * short-lived AudioRecord and starts it to confirm the device delivers audio.
 */
package com.baidu.hi.voice.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionManager;

public class AudioRecordChecker {

    /**
     * Returns true right away when permission is already held. Otherwise it fires the request and
     * returns false without waiting for the user's answer, so callers must check again later.
     */
    public static boolean requestRecordPermission(@NonNull final Activity host) {
        if (PermissionManager.hasRecordAudioPermission(host)) {
            return true;
        }
        PermissionManager.with(host).recordAudio().setCallback(null).showRationale(true).request();
        return false;
    }

    public static boolean checkRecordPermission(Context context, boolean showRequestingIfNotGranted) {
        boolean granted;
        Context host;
        // A null context falls back to the top activity, so the permission check still has a host.
        if (context == null) {
            host = BaseBridgeActivity.getTopActivity();
        } else {
            host = context;
        }
        if (PermissionManager.hasRecordAudioPermission(host)) {
            LogUtil.i("AudioRecord", "checkPermission ok");
            granted = true;
        } else {
            LogUtil.e("AudioRecord", "no record audio permission");
            granted = false;
            if (showRequestingIfNotGranted) {
                // The permission request needs an Activity, so a non-Activity context such as the
                // application is replaced by the top activity.
                PermissionManager.with(host instanceof Activity ? (Activity) host
                        : BaseBridgeActivity.getTopActivity()).recordAudio().setCallback(null).showRationale(true).request();
            }
        }
        // Permission alone can pass while another app holds the microphone, so a real recorder is
        // opened as a probe.
        if (granted) {
            // Uses 11025 Hz mono 16-bit PCM with the platform minimum buffer size for that format.
            int sampleRateInHz = 11025;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 16 bits
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSize);
            int recorderState = recorder.getState();
            LogUtil.i("AudioRecord", "state: " + recorderState);
            switch (recorderState) {
                // An uninitialized recorder means the device refused the configuration; it is
                // released before returning so the microphone is not held.
                case AudioRecord.STATE_UNINITIALIZED: {
                    Log.e("AudioRecord", "audio record initialize failed");
                    recorder.release();
                    return false;
                }
                case AudioRecord.STATE_INITIALIZED:
                    Log.i("AudioRecord", "getState ok");
                    break;
            }

            recorder.startRecording();
            int recorderStartState = recorder.getRecordingState();
            LogUtil.i("AudioRecord", "recordState: " + recorderStartState);
            switch (recorderStartState) {
                // A recorder that stays stopped after startRecording is treated as unusable.
                case AudioRecord.RECORDSTATE_STOPPED: {
                    Log.e("AudioRecord", "audio record not started");
                    recorder.release();
                    return false;
                }
                case AudioRecord.RECORDSTATE_RECORDING:
                    Log.i("AudioRecord", "getRecordingState ok");
                    break;
            }

            // Released in the success path too; the probe never keeps the microphone.
            recorder.release();
        }
        return granted;
    }

}

/*
 * Plays call tones and vibrations in response to call events: incoming calls, state changes of the
 * current CallSession, and the all-ready and mute-all callbacks. A single shared MediaPlayer plays
 * one tone at a time. startRinging will not start a new tone while that player exists; stopRinging
 * clears it, and so does the completion listener for one-shot tones. ringerMode stores the system
 * ringer mode seen when ringing started, and stopRingingForType uses it to decide what to stop, so
 * starts and stops must pair. callState keeps the previous session state so onStateChange can
 * detect transitions such as an answer.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.ConferenceListeners;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;

import java.io.IOException;
import java.util.Locale;

/**
 * 负责响铃管理功能
 */
public class CallRinger implements ConferenceListeners.AudioRouteListener,
        ConferenceListeners.CallStateListener, ConferenceListeners.IncomingCallListener {
    //来电震动模型
    private static final long[] vibratePatternRing = new long[]{1200, 600};
    //等待震动模型
    private static final long[] vibratePatternWaiting = new long[]{200, 150};
    //短震动
    private static final long[] vibratePatternShort = new long[]{1, 300};
    private final Context mContext;
    private final Vibrator vibrator;
    /**
     * Set once by playWeakNetTip and never reset in this class, so the weak-network tip plays at
     * most once per CallRinger.
     */
    private boolean tonePlayed;
    /**
     * Non-null from setup until release; startRinging treats a non-null player as "already
     * ringing" and skips new tones.
     */
    MediaPlayer mediaPlayer;
    /**
     * -1 means nothing is ringing; stopRinging restores it, and the start paths overwrite it with
     * AudioManager's current mode.
     */
    private int ringerMode = -1;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Looping players never complete, so only one-shot tones release themselves here;
            // looping tones wait for stopRinging.
            if (!mediaPlayer.isLooping()) {
                CallRinger.this.mediaPlayer.release();
                CallRinger.this.mediaPlayer = null;
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.voip("CallRinger", "onErrorListener::"+" what "+what+" extra:"+extra);
            // Returning false makes MediaPlayer also call the completion listener after an error,
            // and that listener frees a one-shot player.
            return false;
        }
    };

    /**
     * Previous session state; onStateChange reads it before overwriting it to find transitions.
     */
    private CallSession.CallState callState = CallSession.CallState.idel;

    public CallRinger(Context context) {
        mContext = context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void vibrate() {
        // Repeat index -1 plays the pattern once: 1 ms delay, then 300 ms of vibration.
        vibrator.vibrate(vibratePatternShort, -1); //普通震动
    }

    public boolean isPlaying() {
        try {
            // isPlaying throws IllegalStateException on a player in an invalid state, so that case
            // reads as "not playing".
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            //播放器状态异常时视为未播放
            LogUtil.voipError("CallRinger", e.toString());
            return false;
        }
    }

    /**
     * The playing argument is passed on as startRinging's speaker flag: true routes the tone to
     * the ring stream, false to the voice-call stream.
     */
    private void startRingingForType(CallSession.CallDirection callDirection, boolean playing) {
        // A tone that is already playing is left alone; ringerMode is not updated in that case.
        if (!isPlaying()) {
            // 判断当前是否在勿扰模式并且在勿扰模式时间内，则不响铃
            final boolean notDisturb = SettingLogic.getInstance().isDontDisturb()
                    && SettingLogic.getInstance().isInDontDisturbWindow();
            if (notDisturb) {
                LogUtil.voip("CallRinger", "免打扰模式时间内, 不响铃。");
                return;
            }
            AudioManager am = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Stored so that stopRingingForType later knows whether it also has to cancel a
                // vibration.
                ringerMode = am.getRingerMode();
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (callDirection == CallSession.CallDirection.outgoing) {
                            startRinging(Uri.parse("android.resource://com.baidu.hi.yunduo/2131558417"), true, playing);
                        } else {
                            // Repeat index 0 loops the pattern (1200 ms pause, 600 ms vibration)
                            // until vibrator.cancel().
                            vibrator.vibrate(vibratePatternRing, 0);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        Uri ringing;
                        if (callDirection == CallSession.CallDirection.outgoing) {
                            ringing = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558417");
                        } else {
                            ringing = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558433");
                        }
                        startRinging(ringing, true, playing);
                        break;
                    // In silent mode only outgoing calls hear the looping tone; incoming calls get
                    // neither sound nor vibration.
                    case AudioManager.RINGER_MODE_SILENT:
                        if (callDirection == CallSession.CallDirection.outgoing) {
                            startRinging(Uri.parse("android.resource://com.baidu.hi.yunduo/2131558417"), true, playing);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void stopRingingForType(CallSession.CallDirection callDirection) {
        // Keyed on the mode saved at start. With -1 (nothing started, or already stopped) no case
        // matches and nothing is stopped. In the vibrate case, cancel() still runs after
        // stopRinging resets the mode, because the case was already chosen.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                //呼出的时候才会响铃
                if (callDirection == CallSession.CallDirection.outgoing) {
                    stopRinging();
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                stopRinging();
                vibrator.cancel();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                stopRinging();
                break;
        }
    }

    /**
     * 对方接听时的提示音
     */
    private void playAnsweredTone(boolean speaker) {
        Uri answered = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558400");
        // A one-shot tone frees the player when it finishes; if a looping tone still holds the
        // player, this tone is skipped.
        startRinging(answered, false, speaker);
    }

    /**
     * 通话结束提示音
     */
    private void playEndTone(boolean speaker) {
        Uri end = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558409");
        startRinging(end, false, speaker);
    }

    /**
     * 忙音
     */
    private void playBusyTone(boolean speaker) {
        Uri busy = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558410");
        startRinging(busy, false, speaker);
    }

    /**
     * 振铃音 (单次)
     */
    public void playRingbackTone(boolean speaker) {
        Uri ringback = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558403");
        startRinging(ringback, false, speaker);
    }

    /**
     * 接通提示音
     */
    private void playConnectedTone(boolean speaker) {
        Uri connected = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558403");
        startRinging(connected, false, speaker);
    }

    /**
     * 循环播放的等待提示音
     */
    private void playIncomingTone(boolean speaker) {
        Uri incoming = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558411");
        startRinging(incoming, true, speaker);
    }

    private void playWeakNetTipSound(boolean speaker) {
        // Uses its own player instead of the shared field, so it can play over a ringing tone
        // without blocking later tones. It releases itself on completion, or right away on an
        // IOException.
        Uri weaknet = Uri.parse("android.resource://com.baidu.hi.yunduo/2131558412");
        MediaPlayer player = new MediaPlayer();
        try {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.setAudioStreamType(speaker ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(HiApplication.context, weaknet);
            player.prepare();
            player.start();
        } catch (IOException e) {
            LogUtil.voipError("CallRinger", "firstWeakNetTip: " + e.toString());
            player.release();
        }
    }

    /**
     * Synchronized with stopRinging so that checking, creating and clearing the shared player
     * cannot interleave.
     */
    private synchronized void startRinging(Uri uri, boolean isLooping, boolean speaker) {
        LogUtil.voip("CallRinger", "startRinging->uri: " + uri);
        LogUtil.voip("CallRinger", "startRinging->isLooper: " + isLooping + " isSpeakerOn: " + speaker);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(speaker ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setDataSource(HiApplication.context, uri);
                mediaPlayer.prepare();
                // Looping is set after prepare and the listeners before start, so the completion
                // callback already sees the final looping flag.
                mediaPlayer.setLooping(isLooping);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.start();
            } else {
                LogUtil.voip("CallRinger", "already ringing");
            }
        } catch (Exception e) {
            LogUtil.e("CallRinger", "startRinging exception: " + e.toString());
            // A failure anywhere during setup frees the half-built player and clears the field, so
            // the next tone can still start.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private synchronized void stopRinging() {
        LogUtil.voip("CallRinger", "stopRinging");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset so that a later stopRingingForType finds no mode and does nothing twice.
        ringerMode = -1;
    }

    @Override
    public void onIncomingCall(CallSession session) {
        // Recorded so the next onStateChange can compare against this state, for example
        // incomingRinging to active to detect an answer.
        callState = session.getState();
        //获得音频焦点后才开始响铃
        if (requestAudioFocus()) {
            startRingingForType(session.getDirection(), true);
        }
    }

    private boolean requestAudioFocus() {
        boolean focusGained = false;
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            LogUtil.voip("CallRinger", "AudioManager null");
        } else {
            // The focus is requested with a null listener, so this class is never told when it
            // loses focus.
            final int result = manager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtil.voip("CallRinger", "AUDIOFOCUS_REQUEST_GRANTED");
                focusGained = true;
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                LogUtil.voip("CallRinger", "AUDIOFOCUS REQUEST FAILED");
            }
        }
        return focusGained;
    }

    @Override
    public void onStateChange(CallSession session) {
        // Output device 4 counts as loudspeaker here, so tones go to the ring stream rather than
        // the voice-call stream.
        boolean isSpeakerOn = VoiceConfig.getInstance().getOutputDevice() == 4;
        CallSession.CallState lastState = callState;
        // Short vibration on the transition into active: wait 1 ms, vibrate 300 ms, no repeat. It
        // starts after ringing stops, as stopping cancels the vibrator.
        boolean answered = (callState == CallSession.CallState.connected
                || callState == CallSession.CallState.redirectedPstn
                || callState == CallSession.CallState.incomingRinging)
                && session.getState() == CallSession.CallState.active;

        // Updated before any branch, so the early doubleToMulti return still records the new
        // state.
        callState = session.getState();
        if (callState == CallSession.CallState.connected || callState == CallSession.CallState.redirectedPstn) {
            // The result is ignored here; focus is simply requested again on these states.
            requestAudioFocus();
        }
        // For a double call turning into a multi call (conf type 2), every state except
        // disconnected just stops ringing and returns, skipping the connected and answered tones.
        if (session.getConfType() == CallSession.ConfType.doubleToMulti && session.getState() != CallSession.CallState.disconnected) {
            stopRingingForType(session.getDirection());
            if (answered) {
                vibrate();
            }
            return;
        }

        // Only connected, active and disconnected states trigger audio below; any other state
        // plays nothing.
        if (callState == CallSession.CallState.connected) {
            // A double call whose other party (main member) is in state 3 plays the connected tone once
            // instead of looping ringing. Offline sessions do not ring here.
            if (session.isDouble() && session.getMainMember().getState() == 3) {
                playConnectedTone(isSpeakerOn);
            } else if (!session.isOffline()) {
                startRingingForType(session.getDirection(), isSpeakerOn);
            }
        } else if (session.getState() == CallSession.CallState.active
                && lastState != CallSession.CallState.active) {
            //被叫接受
            stopRingingForType(session.getDirection());
            if (answered) {
                vibrate();
            }
            playAnsweredTone(isSpeakerOn);
        } else if (callState == CallSession.CallState.disconnected) {
            stopRingingForType(session.getDirection());
            // Vibrates after stopping, because stopRingingForType may cancel the vibrator.
            vibrate();
        }
        // 按通话结束原因播放提示音或语音
        if (callState == CallSession.CallState.disconnected) {
            switch (session.getDisconnectReason()) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 71:
                case 73:
                case 303:
                    playBusyTone(isSpeakerOn);
                    break;
                case 4:
                    VoiceUtils.speakResource(R.string.remote_reject_tts);
                    break;
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 16:
                case 54:
                case 56:
                case 63:
                case 64:
                case 65:
                case 68:
                    playEndTone(isSpeakerOn);
                    break;
                case 72:
                    String result;
                    Locale locale = HiApplication.getAppLocale();
                    // Only the zh and zh_CN locales use the Chinese tip; every other locale uses
                    // the English one, and an empty tip is not spoken.
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        result = session.getMainMember().getChineseTip();
                    } else {
                        result = session.getMainMember().getEnglishTip();
                    }
                    if (!TextUtils.isEmpty(result)) {
                        VoiceUtils.speakText(result);
                    }
                    break;
                case 8:
                    if (session.isDouble()) {
                        VoiceUtils.speakResource(R.string.remote_timeout_no_answer_tts);
                    } else {
                        playEndTone(isSpeakerOn);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMuteAllChanged(boolean isEnable) {
        // Only a change to disabled speaks the prompt; enabling plays nothing.
        if(!isEnable){
            VoiceUtils.speakResource(R.string.remote_timeout_forward_pstn_tts);
        }
    }

    @Override
    public void onAllReady() {
        CallSession session = InCallPresenter.getInstance().getCall();
        // Only an outgoing double call still in connected state gets the looping tone.
        if (session.isDouble() && session.getState() == CallSession.CallState.connected
                && session.getDirection() == CallSession.CallDirection.outgoing) {
            boolean isSpeakerOn = VoiceConfig.getInstance().getOutputDevice() == 4;
            // Stopped first, because startRinging skips a new tone while the shared player exists.
            stopRinging();
            AudioManager am = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Re-captures the mode that stopRinging just reset. Without it ringerMode would
                // stay -1 and stopRingingForType could never stop this looping tone.
                ringerMode = am.getRingerMode();
            }
            playIncomingTone(isSpeakerOn);
        }
    }

    @Override
    public void onStop() {

    }


    /**
     * Synchronized so the tonePlayed check and set happen as one step when calls come from several
     * threads.
     */
    public synchronized void playWeakNetTip() {
        CallSession session = InCallPresenter.getInstance().getCall();
        if (session == null){
            return;
        }
        if (!tonePlayed) {
            tonePlayed = true;
            boolean isSpeakerOn = VoiceConfig.getInstance().getOutputDevice() == 4;
            playWeakNetTipSound(isSpeakerOn);
        }
    }

    public void onCallCancelled() {
        CallSession session = InCallPresenter.getInstance().getCall();
        if (session == null){
            return;
        }
        // Only acts while the call is still ringing as incoming. The vibrator is cancelled
        // directly because in vibrate mode an incoming call vibrates instead of playing a tone.
        if (session.getState() == CallSession.CallState.incomingRinging) {
            stopRinging();
            vibrator.cancel();
        }
    }
}

/*
 * Plays a ringtone on the voice-call stream through one shared MediaPlayer, and only when the
 * ringer is in normal mode. A non-looping player that is still held blocks new ringtones until it
 * completes and the completion listener frees it. A looping player that is still held is replaced
 * by the next call.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;

/**
 * 播放提示音
 *
 */
public class SoundManager {

    /**
     * Lazily created singleton, published through double-checked locking on a volatile field.
     */
    private static volatile SoundManager instance;
    /**
     * Null when no ringtone is held; playRingtone and the completion listener both clear it after
     * a release.
     */
    MediaPlayer mediaPlayer;

    /**
     * 获得实例
     *
     * @return SoundManager
     */
    public static SoundManager getInstance() {
        if (null == instance) {
            synchronized (SoundManager.class) {
                if (null == instance) {
                    instance = new SoundManager();
                }
            }
        }
        return instance;
    }

    private SoundManager() {
    }

    /**
     * 播放响铃
     *
     * @param ringtone Uri
     */
    public void playRingtone(Uri ringtone, boolean loop) {

        AudioManager audioManager = (AudioManager) HiApplication.context.getSystemService(Context.AUDIO_SERVICE);

        // Without the audio service nothing is played.
        if (audioManager == null) {
            return;
        }

        // In silent or vibrate mode the call does nothing, and any player already held is left as
        // it is.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // A looping player never completes, so the next ringtone releases it.
                if (mediaPlayer != null && mediaPlayer.isLooping()) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // Setup runs in order: data source, prepare, then start; prepare is the
                // synchronous form and returns only once the uri is ready.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    mediaPlayer.setDataSource(HiApplication.context, ringtone);
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(loop);
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.start();
                } else {
                    // A non-looping ringtone is still held, so this request is dropped rather than
                    // queued.
                    LogUtil.voip("SoundManager", "A mediaPlay is already ringing.");
                }

            } catch (Exception ex) {
                LogUtil.e("SoundManager", "mSoundPlayer exception: " + ex.toString());
                // A failure at any setup step releases the partly built player, so the next call
                // starts from null.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

    }

    /**
     * A non-looping player releases itself when it completes, so the next call can create a new
     * one. A looping player never completes and stays held until the next playRingtone releases it.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!mp.isLooping()) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            };

}

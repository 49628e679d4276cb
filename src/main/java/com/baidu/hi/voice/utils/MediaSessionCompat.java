/*
 * Opens a MediaSession that handles media buttons and transport controls and marks it playing and
 * active. Play, pause and stop reach the given callback. release deactivates the session and then
 * frees it; after that no button reaches the callback.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

/**
 * Takes the media buttons (a headset's play/pause key) during a call and hands them to a
 * MediaActionCallback.
 */
public class MediaSessionCompat {
    public interface MediaActionCallback {
        void onPlay();

        void onPause();

        void onStop();
    }

    private final MediaSession session;

    public MediaSessionCompat(Context context, final MediaActionCallback callback) {
        session = new MediaSession(context, "VoiceCall");
        // Each session event goes straight to the matching callback method, with nothing done in
        // between.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                callback.onPlay();
            }

            @Override
            public void onPause() {
                callback.onPause();
            }

            @Override
            public void onStop() {
                callback.onStop();
            }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session is reported as playing and advertises play, pause, play/pause and stop, so
        // the system sends those keys here rather than elsewhere.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build());
        session.setActive(true);
    }

    public void release() {
        session.setActive(false);
        session.release();
    }
}

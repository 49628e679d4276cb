package com.baidu.hi.media;

import android.media.MediaPlayer;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;

/**
 * The one player of voice messages, used on the main thread: it plays one file at a time, known by
 * its audio key (ChatListAdapter.getAudioKey) and its path.
 */
public final class AudioPlayer {

    private static final String TAG = "AudioPlayer";
    private static final AudioPlayer INSTANCE = new AudioPlayer();

    private MediaPlayer player;
    private String playingKey;
    private String playingPath;

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays the file, stopping what played before. */
    public void play(String key, String path) {
        setPlaying(false);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer done) {
                    setPlaying(false);
                }
            });
            mp.prepare();
            mp.start();
            player = mp;
            playingKey = key;
            playingPath = path;
        } catch (IOException e) {
            mp.release();
            LogUtil.e(TAG, "play " + path, e);
        }
    }

    /** The path of the file playing, or null. */
    public String getPlayingPath() {
        return playingPath;
    }

    /** false stops the playing (there is nothing to start without a file). */
    public void setPlaying(boolean playing) {
        if (!playing && player != null) {
            player.release();
            player = null;
            playingKey = null;
            playingPath = null;
        }
    }

    /** Stops the playing if it is the file of this audio key. */
    public void stopAudioKey(String key) {
        if (key != null && key.equals(playingKey)) {
            setPlaying(false);
        }
    }
}

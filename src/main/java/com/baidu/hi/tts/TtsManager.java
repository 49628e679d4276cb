/*
 * Speaks one prompt at a time through a single shared TextToSpeech engine and reports its start
 * and finish to a callback. init must come first, and speak fails until the engine reports
 * successful initialisation. The current callback is the shared state: speak stores it. end takes
 * and clears it and posts finish to the main thread, and it is reached from speak, cancel or the
 * engine's done and error events.
 */
package com.baidu.hi.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/** Spoken prompts through the system text-to-speech engine. */
public final class TtsManager {
    private static final TtsManager INSTANCE = new TtsManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private boolean ready;
    private volatile boolean playing;
    private TtsCallback callback;

    private TtsManager() {
    }

    public static TtsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Later calls do nothing; the application context keeps the engine from holding the caller's
     * activity.
     */
    public synchronized void init(Context context) {
        if (tts == null) {
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Arrives asynchronously, so speak called before it ends at once with
                    // finish(false).
                    ready = status == TextToSpeech.SUCCESS;
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    final TtsCallback cb = callback;
                    if (cb != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.start();
                            }
                        });
                    }
                }

                @Override
                public void onDone(String id) {
                    end(true);
                }

                @Override
                public void onError(String id) {
                    end(false);
                }
            });
        }
    }

    /**
     * Clears the callback before posting, so a later end finds none and posts nothing for it.
     */
    private void end(final boolean success) {
        playing = false;
        final TtsCallback cb = callback;
        callback = null;
        if (cb != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.finish(success);
                }
            });
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void setConfig(TTsConfig config) {
        if (tts == null || config == null) {
            return;
        }
        // Speed 5 gives rate 1.0 and 7 gives 1.4; 0, a negative or unparseable value gives 1.0.
        float speed = parse(config.speed);
        tts.setSpeechRate(speed <= 0 ? 1f : speed / 5f);
        // Index 0 keeps the current voice. A larger index picks that position in a list copied
        // from the engine's voices, and an index past the end is ignored.
        int speaker = (int) parse(config.speaker);
        if (speaker > 0 && tts.getVoices() != null && speaker < tts.getVoices().size()) {
            tts.setVoice(new java.util.ArrayList<>(tts.getVoices()).get(speaker));
        }
    }

    private static float parse(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Speaks the text; the callback hears start and finish (finish(false) when it can't be spoken). */
    public synchronized void speak(String text, TtsCallback cb) {
        // A pending prompt's caller hears finish(false) before the new callback replaces it.
        if (callback != null) {
            end(false);
        }
        callback = cb;
        if (tts == null || !ready || text == null) {
            end(false);
            return;
        }
        playing = true;
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hi-tts") != TextToSpeech.SUCCESS) {
            end(false);
        }
    }

    public synchronized void cancel() {
        if (tts != null && playing) {
            tts.stop();
            end(false);
        }
    }
}

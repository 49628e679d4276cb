/*
 * A custom Android view that inflates a twelve-key dial pad, styles its keys and dividers from XML
 * attributes, and plays a short tone while it reports presses to a single DialKeyListener. Touches
 * arrive in onTouch: a press starts a tone and notifies the listener, and a release or cancel
 * stops it. Holding star or pound for two seconds can also trigger a long-press callback. pressKey
 * simulates a press from code with a 100 ms tone. The constructor must run initView before
 * initAction, since touch listeners are attached to the key layouts that initView collects.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音通话键盘布局
 */

public class DialKeyboardLayout extends LinearLayout implements View.OnTouchListener {

    /**
     * True from play until stopTone; with streamId, it tells stopTone whether there is a stream to
     * stop.
     */
    private boolean tonePlaying;
    /**
     * Stream returned by the most recent SoundPool.play call. SoundPool returns 0 when playback
     * fails, so 0 means there is nothing to stop.
     */
    private int streamId;
    private SoundPool soundPool;
    /**
     * Cleared by setKeyEnabled(false) to make onTouch ignore every touch. pressKey does not check
     * it.
     */
    private boolean keysEnabled = true;
    private final Map<Character, Integer> toneIds = new HashMap<>();
    private final List<TextView> numberTextViews = new ArrayList<>();
    /**
     * Kept in the order 0–9, star, pound, matching numberTextViews. dividerViews is filled
     * separately and holds thirteen entries.
     */
    private final List<LinearLayout> keyLayouts = new ArrayList<>();
    private final List<View> dividerViews = new ArrayList<>();
    private final boolean longPressEnabled;
    private final int numberColor;
    private final int numberBackground;
    private final int dividerColor;
    private DialKeyListener keyListener;
    /**
     * Used only to stop timed tones from pressKey. The long-press tasks are posted to the
     * application's main handler instead.
     */
    final Handler handler;
    /**
     * These stay null unless long press is enabled and a listener has been set. While null,
     * onTouch does not post them.
     */
    DelayedKeyRunnable starReleaseTask, poundReleaseTask;


    public DialKeyboardLayout(Context context) {
        this(context, null);
    }

    public DialKeyboardLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialKeyboardLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index: 3 gives the number color, 0 the key background resource, 1
        // the divider color and 2 the long-press flag, which defaults to false. The fields are
        // final, so they must be set here before initView applies them.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialKeyboardLayout);
        numberColor = typedArray.getColor(3, getResources().getColor(R.color.dial_num_color));
        numberBackground = typedArray.getResourceId(0, R.drawable.voice_dial_num_selector);
        dividerColor = typedArray.getColor(1, getResources().getColor(R.color.dial_num_divider_color));
        longPressEnabled = typedArray.getBoolean(2, false);
        typedArray.recycle();
        initView(context);
        initAction();
        // Tones start on the ring stream; setStreamType can rebuild the pool later on another
        // stream.
        loadSounds(context, AudioManager.STREAM_RING);
        handler = new Handler();
    }

    private void loadSounds(Context context, int streamType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // With only one stream allowed, a new key tone replaces whatever tone is still
            // sounding instead of mixing with it.
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(streamType);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            // Pre-Lollipop path using the deprecated constructor, with the same single-stream
            // limit and stream type.
            soundPool = new SoundPool(1, streamType, 1);
        }
        // Each load returns a sample id that play later takes. Reloading after setStreamType
        // overwrites these same three entries.
        toneIds.put('1', soundPool.load(context, R.raw.dtmf_1, 1));
        toneIds.put('2', soundPool.load(context, R.raw.dtmf_2, 1));
        toneIds.put('3', soundPool.load(context, R.raw.dtmf_3, 1));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initAction() {
        // Only the twelve key containers get touch handling; the text views inside them do not.
        for (LinearLayout layout : keyLayouts) {
            layout.setOnTouchListener(this);
        }
    }

    private void initView(Context context) {
        // Inflates with attachToRoot set to true, so the findViewById calls below search this
        // view's own children.
        LayoutInflater.from(context).inflate(R.layout.voice_dial_keyboard, this, true);
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_0));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_1));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_2));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_3));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_4));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_5));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_6));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_7));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_8));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_9));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_star));
        keyLayouts.add((LinearLayout) findViewById(R.id.dial_num_pound));
        
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_0));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_1));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_2));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_3));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_4));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_5));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_6));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_7));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_8));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_9));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_star));
        numberTextViews.add((TextView) findViewById(R.id.tv_dial_num_pound));

        dividerViews.add(findViewById(R.id.divider_0));
        dividerViews.add(findViewById(R.id.divider_1));
        dividerViews.add(findViewById(R.id.divider_2));
        dividerViews.add(findViewById(R.id.divider_3));
        dividerViews.add(findViewById(R.id.divider_4));
        dividerViews.add(findViewById(R.id.divider_5));
        dividerViews.add(findViewById(R.id.divider_6));
        dividerViews.add(findViewById(R.id.divider_7));
        dividerViews.add(findViewById(R.id.divider_8));
        dividerViews.add(findViewById(R.id.divider_9));
        dividerViews.add(findViewById(R.id.divider_10));
        dividerViews.add(findViewById(R.id.divider_11));
        dividerViews.add(findViewById(R.id.divider_12));
        // Applies the styled attributes to every view collected above. A missing id in the layout
        // would leave a null in a list, and the loop would fail on it.
        for (TextView tv : numberTextViews) {
            tv.setTextColor(numberColor);
        }
        for(LinearLayout linearLayout : keyLayouts){
            linearLayout.setBackgroundResource(numberBackground);
        }
        for (View view : dividerViews) {
        	view.setBackgroundColor(dividerColor);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false here, as at the end, leaves the event unconsumed, so the key's own
        // pressed-state background selector still reacts.
        if (keyListener == null || !keysEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (view.getId()) {
                    case R.id.dial_num_1:
                        // The sample is played once (loop 0); the release branch below can cut it
                        // short while the finger is still down.
                        play(toneIds.get('1'));
                        keyListener.onKeyPressed('1');
                        break;
                    case R.id.dial_num_2:
                        play(toneIds.get('2'));
                        keyListener.onKeyPressed('2');
                        break;
                    case R.id.dial_num_3:
                        play(toneIds.get('3'));
                        keyListener.onKeyPressed('3');
                        break;
                    case R.id.dial_num_4:
                        play(toneIds.get('1'));
                        keyListener.onKeyPressed('4');
                        break;
                    case R.id.dial_num_5:
                        play(toneIds.get('2'));
                        keyListener.onKeyPressed('5');
                        break;
                    case R.id.dial_num_6:
                        play(toneIds.get('3'));
                        keyListener.onKeyPressed('6');
                        break;
                    case R.id.dial_num_7:
                        play(toneIds.get('1'));
                        keyListener.onKeyPressed('7');
                        break;
                    case R.id.dial_num_8:
                        play(toneIds.get('2'));
                        keyListener.onKeyPressed('8');
                        break;
                    case R.id.dial_num_9:
                        play(toneIds.get('3'));
                        keyListener.onKeyPressed('9');
                        break;
                    case R.id.dial_num_star:
                        play(toneIds.get('1'));
                        keyListener.onKeyPressed('*');
                        // Posts the long-press task two seconds out. If the finger lifts first,
                        // the ACTION_UP/CANCEL branch removes it; otherwise it fires and reports
                        // ',' to the listener.
                        if(longPressEnabled) {
                            if (starReleaseTask != null) {
                                HiApplication.getMainHandler().postDelayed(starReleaseTask, 2000);
                            }
                        }
                        break;
                    case R.id.dial_num_0:
                        play(toneIds.get('2'));
                        keyListener.onKeyPressed('0');
                        break;
                    case R.id.dial_num_pound:
                        play(toneIds.get('3'));
                        keyListener.onKeyPressed('#');
                        // Same two-second scheme for pound, which reports ';' when the task fires.
                        if(longPressEnabled) {
                            if (poundReleaseTask != null) {
                                HiApplication.getMainHandler().postDelayed(poundReleaseTask, 2000);
                            }
                        }
                        break;
                }
                break;
            // Cancel is handled like a release, so a gesture taken over by a parent still stops
            // the tone and cancels a pending long press.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                switch (view.getId()) {
                    case R.id.dial_num_1:
                    case R.id.dial_num_2:
                    case R.id.dial_num_3:
                    case R.id.dial_num_4:
                    case R.id.dial_num_5:
                    case R.id.dial_num_6:
                    case R.id.dial_num_7:
                    case R.id.dial_num_8:
                    case R.id.dial_num_9:
                    case R.id.dial_num_0:
                        stopTone();
                        break;
                    case R.id.dial_num_pound:
                        // Removing the pending task is what separates a short tap from a long
                        // press on pound and star.
                        HiApplication.getMainHandler().removeCallbacks(poundReleaseTask);
                        stopTone();
                        break;
                    case R.id.dial_num_star:
                        HiApplication.getMainHandler().removeCallbacks(starReleaseTask);
                        stopTone();
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * Plays the matching column tone for 100 ms and then notifies the listener, even for
     * characters outside the pad, which get no tone. The listener must already be set, because it
     * is called without a null check. Unlike onTouch, this ignores keysEnabled and never triggers
     * a long press.
     */
    public void pressKey(char key) {
        switch (key) {
            case '1':
                playTimedTone(toneIds.get('1'));
                break;
            case '2':
                playTimedTone(toneIds.get('2'));
                break;
            case '3':
                playTimedTone(toneIds.get('3'));
                break;
            case '4':
                playTimedTone(toneIds.get('1'));
                break;
            case '5':
                playTimedTone(toneIds.get('2'));
                break;
            case '6':
                playTimedTone(toneIds.get('3'));
                break;
            case '7':
                playTimedTone(toneIds.get('1'));
                break;
            case '8':
                playTimedTone(toneIds.get('2'));
                break;
            case '9':
                playTimedTone(toneIds.get('3'));
                break;
            case '*':
                playTimedTone(toneIds.get('1'));
                break;
            case '0':
                playTimedTone(toneIds.get('2'));
                break;
            case '#':
                playTimedTone(toneIds.get('3'));
                break;
        }
        keyListener.onKeyPressed(key);
    }

    /**
     * Package-private so the delayed runnable in playTimedTone can reach it. Calling it again when
     * no tone is playing does nothing, because tonePlaying is already false.
     */
    void stopTone() {
        if (tonePlaying && streamId != 0) {
            soundPool.stop(streamId);
            tonePlaying = false;
        }
    }

    /** Callback interface for key presses on the dial keyboard */
    public interface DialKeyListener {
        /**
         * Called when a key is pressed.
         *
         * @param key
         *            is the character that was pressed.
         */
        void onKeyPressed(char key);

        /**
         * Called when the star or pound key is held down.
         *
         * @param key
         *            is {@code ','} for the star key and {@code ';'} for the pound key.
         */
        void onKeyLongPressed(char key);
    }

    /**
     * Sets the listener for the key presses.
     *
     * @param listener
     *            The key press listener or null to remove the listener.
     */
    public void setKeyPressedListener(DialKeyListener listener) {
        // Passing null clears the listener, after which onTouch ignores all touches.
        keyListener = listener;
        // New release tasks are built for each listener, so each task holds the listener that was
        // current at this call.
        if (longPressEnabled) {
            starReleaseTask = new DelayedKeyRunnable(',', keyListener);
            poundReleaseTask = new DelayedKeyRunnable(';', keyListener);
        }
    }

    public void setKeyEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    private void play(int toneId) {
        // The flag is set before play is called, so a failed play leaves tonePlaying true but
        // streamId 0; stopTone's streamId check covers that case.
        tonePlaying = true;
        // Plays at 0.6 volume on both channels, with priority 1, no looping and normal rate.
        streamId = soundPool.play(toneId, 0.6f, 0.6f, 1, 0, 1.0f);
    }

    private void playTimedTone(int toneId) {
        play(toneId);
        // Schedules the stop 100 ms later on this view's handler. A tone from a later press may
        // have replaced streamId by then, in which case that newer tone is the one stopped.
        handler.postDelayed(new Runnable() {
            public void run() {
                stopTone();
            }
        }, 100);
    }

    /**
     * Frees the pool; no tones can play afterwards unless setStreamType rebuilds it.
     */
    public void release() {
        soundPool.release();
    }

    /**
     * Posted with a delay by onTouch. The weak reference keeps a pending post from holding the
     * listener alive, and run does nothing if the listener has been collected.
     */
    static class DelayedKeyRunnable implements Runnable {
        final WeakReference<DialKeyListener> listenerRef;
        final char key;

        DelayedKeyRunnable(char key, DialKeyListener listener) {
            this.key = key;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            DialKeyListener listener = listenerRef.get();
            if (listener != null) {
                listener.onKeyLongPressed(key);
            }
        }
    }

    /**
     * Releases the current pool and loads the three samples into a new one on the given stream
     * type. Any tone in progress ends with the old pool.
     */
    public void setStreamType(int slientMode) {
        soundPool.release();
        loadSounds(getContext(), slientMode);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending long-press tasks are removed before being dropped, so none can fire after the
        // view leaves the window. Clearing the listener then makes onTouch ignore input until
        // setKeyPressedListener is called again.
        HiApplication.getMainHandler().removeCallbacks(starReleaseTask);
        HiApplication.getMainHandler().removeCallbacks(poundReleaseTask);
        starReleaseTask = null;
        poundReleaseTask = null;
        keyListener = null;
    }

}

/*
 * Wraps the given checked listener in one that drops changes while paused. Code can then call
 * pauseListener, set the state and call resumeListener without the wrapped listener hearing of the
 * change.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch whose change listener can be paused, so the screen can set its state without
 * being told of it.
 */
public class Switch extends android.widget.Switch {

    private CompoundButton.OnCheckedChangeListener listener;
    private boolean paused;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListenerExt(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.listener = checkedListener;
        // Calling the plain setOnCheckedChangeListener afterwards replaces this wrapper, and the
        // given listener is then no longer called.
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!paused && listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    public void pauseListener() {
        paused = true;
    }

    public void resumeListener() {
        paused = false;
    }
}

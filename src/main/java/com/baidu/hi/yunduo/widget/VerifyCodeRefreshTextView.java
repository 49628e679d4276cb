/*
 * Runs the countdown by posting one Runnable to the view itself once a second. startCountDown
 * starts it; reset or detaching stops it.
 */
package com.baidu.hi.yunduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.baidu.hi.yunduo.R;

/**
 * "Resend code" button: after a code is sent it is disabled and counts down 60 seconds, then it
 * can be tapped again.
 */
public class VerifyCodeRefreshTextView extends AppCompatTextView {
    private static final int COUNT_DOWN_SECONDS = 60;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Shows the count, then decrements it. A start at 60 shows 60 down to 1, one a second;
            // the run after the one showing 1 finds 0 and re-enables the button, about 60 seconds
            // after the start.
            if (secondsLeft > 0) {
                setText(getContext().getString(R.string.resend) + " (" + secondsLeft + "s)");
                secondsLeft--;
                postDelayed(this, 1000);
            } else {
                reset();
            }
        }
    };

    public VerifyCodeRefreshTextView(Context context) {
        super(context);
    }

    public VerifyCodeRefreshTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown() {
        // Removing any pending tick first keeps a second start from running two chains that count
        // down twice as fast.
        removeCallbacks(tick);
        secondsLeft = COUNT_DOWN_SECONDS;
        setEnabled(false);
        tick.run();
    }

    public void reset() {
        removeCallbacks(tick);
        secondsLeft = 0;
        setEnabled(true);
        setText(R.string.resend);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}

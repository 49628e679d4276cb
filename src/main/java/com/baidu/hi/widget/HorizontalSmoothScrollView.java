package com.baidu.hi.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that can glide slowly to a position (e.g. to show a newly added head).
 */
public class HorizontalSmoothScrollView extends HorizontalScrollView {

    private static final long DURATION_MS = 500;

    public HorizontalSmoothScrollView(Context context) {
        super(context);
    }

    public HorizontalSmoothScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void slowSmoothScrollTo(int x, int y) {
        ObjectAnimator.ofInt(this, "scrollX", x).setDuration(DURATION_MS).start();
        if (y != getScrollY()) {
            ObjectAnimator.ofInt(this, "scrollY", y).setDuration(DURATION_MS).start();
        }
    }
}

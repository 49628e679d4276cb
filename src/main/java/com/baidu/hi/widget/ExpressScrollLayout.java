/*
 * Lays the children out in a horizontal strip, each one view-width wide, and shows one at a time
 * by scrolling the group itself to curScreen times the width. A horizontal move past a twentieth
 * of the width is intercepted from the children, and a release more than a fifth of the width from
 * the down point moves one screen through scrollToScreen. That method starts the Scroller, and
 * computeScroll then steps the scroll offset each frame until the Scroller finishes.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The screens of one expression package side by side; swiping or scrollToScreen moves between
 * them, and the page listener hears of the screen reached.
 */
public class ExpressScrollLayout extends ViewGroup {

    public interface ScrollPageListener {
        void onPageChanged(int moveToScreen);
    }

    private final Scroller scroller;
    private ScrollPageListener listener;
    private int curScreen;
    /**
     * Shared by intercept and touch handling, so a swipe is measured from the same down point
     * whichever of them saw it.
     */
    private float downX;

    public ExpressScrollLayout(Context context) {
        this(context, null);
    }

    public ExpressScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setPageListener(ScrollPageListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // Re-applies the current screen after each layout, so a width change keeps the same screen
        // in view: e.g. screen 2 at width 480 scrolls to 960.
        scrollTo(curScreen * width, 0);
    }

    /** Shows the screen at once. */
    public void setCurScreen(int screen) {
        // Clamped to 0..count-1; with no children the min gives -1 and the max lifts it to 0.
        curScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(curScreen * getWidth(), 0);
    }

    /** Glides to the screen within duration ms. */
    public void scrollToScreen(int screen, int duration) {
        curScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int dx = curScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, duration);
        invalidate();
        // The listener hears the target screen when the glide starts, not when it ends.
        if (listener != null) {
            listener.onPageChanged(curScreen);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // Only moves are taken: e.g. at width 400 the finger must travel more than 20 px sideways.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > getWidth() / 20f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            // e.g. width 400: a release more than 80 px left of the down point goes to the next
            // screen, and more than 80 px right goes to the previous one; a shorter swipe leaves
            // the strip where it is.
            if (Math.abs(dx) > getWidth() / 5f) {
                scrollToScreen(curScreen + (dx < 0 ? 1 : -1), 300);
            }
        }
        return true;
    }
}

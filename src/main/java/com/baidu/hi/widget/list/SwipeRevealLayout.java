/*
 * Tracks horizontal drags on the row. Once a move passes the touch slop, the row takes the gesture
 * from its children. On lift or cancel, a drag past the slop tells the listener whether the front
 * should open (left) or close (right). The row moves only when setOpen slides the front child by
 * the width of the first child.
 */
package com.baidu.hi.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row whose front (the last child) slides left to reveal the actions behind it (the first
 * child). A swipe reports the wanted state; the owner opens or closes the row with setOpen.
 */
public class SwipeRevealLayout extends FrameLayout {

    public interface OnActionListener {
        void onOpenChanged(boolean isOpen);
    }

    private final int touchSlop;
    private OnActionListener listener;
    private boolean open;
    private float downX;
    private boolean swiping;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnAction(OnActionListener listener) {
        this.listener = listener;
    }

    private View front() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        // With a single child there is nothing behind it, so opening leaves the front in place.
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    public void setOpen(boolean open, boolean animate) {
        this.open = open;
        View front = front();
        if (front == null) {
            return;
        }
        // Negative, so the front moves left; example: a 160-pixel action child puts it at -160.
        float target = open ? -revealWidth() : 0;
        if (animate) {
            // The 200 ms animation moves only the front's translation; the open flag is already
            // set.
            front.animate().translationX(target).setDuration(200).start();
        } else {
            front.setTranslationX(target);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            swiping = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            swiping = true;
        }
        // Once true, the rest of the gesture comes to onTouchEvent.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            float dx = ev.getX() - downX;
            // A left drag asks to open and a right drag asks to close, whatever the current state.
            if (Math.abs(dx) > touchSlop && listener != null) {
                listener.onOpenChanged(dx < 0);
            }
            swiping = false;
        }
        // Consumes every event, so the row keeps whatever gesture it is given.
        return true;
    }
}

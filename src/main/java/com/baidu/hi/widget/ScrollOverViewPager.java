/*
 * Remembers where a touch went down. When the touch lifts on the last page after moving left by
 * more than a quarter of the pager's width, it tells the listener; the pager still handles every
 * event as usual.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager that reports a swipe past its last page.
 */
public class ScrollOverViewPager extends ViewPager {

    public interface OnScrollOverListener {
        void onScrollOver();
    }

    private OnScrollOverListener listener;
    private float downX;

    public ScrollOverViewPager(Context context) {
        super(context);
    }

    public ScrollOverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollOverListener(OnScrollOverListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && listener != null && getAdapter() != null
                && getCurrentItem() == getAdapter().getCount() - 1 && downX - ev.getX() > getWidth() / 4f) {
            listener.onScrollOver();
        }
        return super.onTouchEvent(ev);
    }
}

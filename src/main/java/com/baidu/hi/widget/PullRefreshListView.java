package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that refreshes when pulled down at its top and loads more when pulled up at its bottom.
 * Subclasses set themselves up in the init* steps.
 */
public class PullRefreshListView extends ListView {

    private final float pullDistance;
    private PullRefreshListViewFooter.PullRefreshListener listener;
    private boolean pullDownEnabled = true;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public PullRefreshListView(Context context) {
        this(context, null);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** mode names the pulls a subclass uses; both pulls are reported whatever it is. */
    public PullRefreshListView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        pullDistance = 60 * context.getResources().getDisplayMetrics().density;
        super.setOnScrollListener(new OnScrollListener() {
            private int lastState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                boolean start = lastState == SCROLL_STATE_IDLE && scrollState != SCROLL_STATE_IDLE;
                lastState = scrollState;
                PullRefreshListView.this.onScrollStateChanged(view, scrollState, start);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                PullRefreshListView.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getAdapter() != null);
            }
        });
    }

    /** The list's scroll state changed; isScrollStart: it starts moving from rest. */
    public void onScrollStateChanged(AbsListView view, int scrollState, boolean isScrollStart) {
    }

    /**
     * The list scrolled. The positions count the header and footer rows; areHeaderAndFooterPreset
     * tells that the adapter (with them) is set, so the positions are real.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                         boolean areHeaderAndFooterPreset) {
    }

    protected void initView(Context context) {
    }

    protected void initParam(Context context) {
    }

    protected void initHandler() {
    }

    protected void initListener(Context context) {
    }

    public void setPullRefreshListViewListener(PullRefreshListViewFooter.PullRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullDownRefreshEnable(boolean enabled) {
        pullDownEnabled = enabled;
    }

    /** The refresh is over; the list may be pulled again. */
    public void resetHeaderState() {
        refreshing = false;
        if (listener != null) {
            listener.onStateChanged(PullRefreshListViewFooter.STATE_NORMAL);
        }
    }

    /** The extra page is in; the list may be pulled up again. */
    public void resetFooterState() {
        loading = false;
        if (listener != null) {
            listener.onStateChanged(PullRefreshListViewFooter.STATE_NORMAL);
        }
    }

    private boolean atTop() {
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
    }

    private boolean atBottom() {
        View last = getChildAt(getChildCount() - 1);
        return getLastVisiblePosition() == getCount() - 1 && (last == null || last.getBottom() <= getHeight() - getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
            float dy = ev.getY() - downY;
            if (dy > pullDistance && pullDownEnabled && !refreshing && atTop()) {
                refreshing = true;
                listener.onStateChanged(PullRefreshListViewFooter.STATE_LOADING);
                listener.onRefresh();
            } else if (-dy > pullDistance && !loading && atBottom()) {
                loading = true;
                listener.onStateChanged(PullRefreshListViewFooter.STATE_LOADING);
                listener.onLoadMore();
            }
        }
        return super.onTouchEvent(ev);
    }
}

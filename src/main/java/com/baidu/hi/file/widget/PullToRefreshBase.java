/*
 * The subclass supplies the inner view and two readiness checks. The base watches the gestures
 * passing to that view without taking them, and on finger lift it decides whether the drag was
 * long enough and in an allowed direction. Only one refresh runs at a time: the refreshing flag is
 * set when a refresh fires and cleared only by onRefreshComplete.
 */
package com.baidu.hi.file.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view: dragging down past its top (or up past its end, as the mode allows)
 * asks the listener to refresh; onRefreshComplete ends the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
        /** no pulling at all */
        DISABLED
    }

    public interface OnPullRefreshListener {
        void onPullDownToRefresh(PullToRefreshBase refreshView);

        void onPullUpToRefresh(PullToRefreshBase refreshView);
    }

    private final T refreshableView;
    private final int threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnPullRefreshListener listener;
    private boolean refreshing;
    private float downY;

    protected PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The threshold is four times the density-scaled touch slop; with a slop of 8 px, a drag
        // must exceed 32 px.
        threshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        // Called from the base constructor before the subclass's own fields are initialised, so
        // implementations must not rely on their instance fields.
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called once a refresh is done; until then no further pull fires a refresh.
     */
    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // dy is positive when the finger moved down since ACTION_DOWN.
                float dy = event.getY() - downY;
                if (!refreshing && listener != null && mode != Mode.DISABLED) {
                    // A pull down fires in PULL_FROM_START and BOTH mode, and only when the view
                    // is at its top; for example, dy = 40 with a threshold of 32 at the top calls
                    // onPullDownToRefresh.
                    if (dy > threshold && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
                        refreshing = true;
                        listener.onPullDownToRefresh(this);
                    } else if (dy < -threshold && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
                        refreshing = true;
                        listener.onPullUpToRefresh(this);
                    }
                }
                break;
            default:
                break;
        }
        // Always false, so the inner view keeps the whole gesture (scrolling, clicks) and this
        // class only observes it.
        return false;
    }
}

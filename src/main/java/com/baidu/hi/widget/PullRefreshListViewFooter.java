package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The footer row of a PullRefreshListView, and the listener its pulls are reported to.
 */
public class PullRefreshListViewFooter extends LinearLayout {

    /** Told of pulls on a PullRefreshListView. */
    public interface PullRefreshListener {
        /** Pulled down at the top. */
        void onRefresh();

        /** Pulled up at the bottom. */
        void onLoadMore();

        /** The pull state: STATE_NORMAL or STATE_LOADING. */
        void onStateChanged(int state);
    }

    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 2;

    public PullRefreshListViewFooter(Context context) {
        super(context);
    }

    public PullRefreshListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Records on every scroll whether the last row is in view, and calls the callback when scrolling
 * comes to rest at that point.
 */
package com.baidu.hi.luckymoney;

import android.widget.AbsListView;

/** Tells its callback when a list has been scrolled to its last row (to load more). */
public class ListScrollHelper implements AbsListView.OnScrollListener {

    public interface ScrollCallback {
        void onScrollToEnd();
    }

    private ScrollCallback scrollCallback;
    private boolean atEnd;

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Waiting for the idle state means the callback runs when the list stops, not on every
        // scroll frame that reaches the end.
        if (scrollState == SCROLL_STATE_IDLE && atEnd && scrollCallback != null) {
            scrollCallback.onScrollToEnd();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 10, visible 5, total 15 gives 15 >= 15, so it is at the end; an empty
        // list never counts as at the end.
        atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}

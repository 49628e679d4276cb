package com.baidu.hi.search;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.hi.widget.PullRefreshListView;

/** The list of global search results: pulled down it refreshes, at its end it loads more. */
public class SearchRefreshListView extends PullRefreshListView {

    public SearchRefreshListView(Context context) {
        super(context);
    }

    public SearchRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchRefreshListView(Context context, AttributeSet attrs, int mode) {
        super(context, attrs, mode);
    }
}

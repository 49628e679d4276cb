package com.baidu.hi.widget;

// CORE-DATA skeleton
public class PullRefreshListView extends android.widget.ListView {

    public PullRefreshListView(android.content.Context context) {
        super(context);
    }

    public PullRefreshListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

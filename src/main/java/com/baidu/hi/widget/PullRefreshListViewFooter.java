package com.baidu.hi.widget;

// CORE-DATA skeleton
public class PullRefreshListViewFooter extends android.widget.LinearLayout {

    public PullRefreshListViewFooter(android.content.Context context) {
        super(context);
    }

    public PullRefreshListViewFooter(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

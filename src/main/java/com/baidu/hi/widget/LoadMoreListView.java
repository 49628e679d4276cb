package com.baidu.hi.widget;

// CORE-DATA skeleton
public class LoadMoreListView extends android.widget.ListView {

    public LoadMoreListView(android.content.Context context) {
        super(context);
    }

    public LoadMoreListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.baidu.hi.widget;

public class AutoLocateHorizontalView extends android.support.v7.widget.RecyclerView {

    public AutoLocateHorizontalView(android.content.Context context) {
        super(context);
    }

    public AutoLocateHorizontalView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

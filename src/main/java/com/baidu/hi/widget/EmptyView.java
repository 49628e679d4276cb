package com.baidu.hi.widget;

// CORE-DATA skeleton
public class EmptyView extends android.widget.LinearLayout {

    public EmptyView(android.content.Context context) {
        super(context);
    }

    public EmptyView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.baidu.hi.widget;

// CORE-DATA skeleton
public class HorizontalSmoothScrollView extends android.widget.HorizontalScrollView {

    public HorizontalSmoothScrollView(android.content.Context context) {
        super(context);
    }

    public HorizontalSmoothScrollView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.baidu.hi.widget.list;

// CORE-DATA skeleton
public class SwipeRevealLayout extends android.widget.FrameLayout {

    public SwipeRevealLayout(android.content.Context context) {
        super(context);
    }

    public SwipeRevealLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

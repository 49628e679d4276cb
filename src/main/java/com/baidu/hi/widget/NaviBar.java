package com.baidu.hi.widget;

// CORE-DATA skeleton
public class NaviBar extends android.widget.RelativeLayout {

    public NaviBar(android.content.Context context) {
        super(context);
    }

    public NaviBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

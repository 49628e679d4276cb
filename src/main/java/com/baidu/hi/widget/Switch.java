package com.baidu.hi.widget;

// CORE-DATA skeleton
public class Switch extends android.widget.CompoundButton {

    public Switch(android.content.Context context) {
        super(context);
    }

    public Switch(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

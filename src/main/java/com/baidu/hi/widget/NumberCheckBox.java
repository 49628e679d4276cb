package com.baidu.hi.widget;

// CORE-DATA skeleton
public class NumberCheckBox extends android.widget.TextView {

    public NumberCheckBox(android.content.Context context) {
        super(context);
    }

    public NumberCheckBox(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

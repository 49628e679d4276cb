package com.baidu.hi.widget;

public class CustomLinearLayout extends android.widget.LinearLayout {

    public CustomLinearLayout(android.content.Context context) {
        super(context);
    }

    public CustomLinearLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

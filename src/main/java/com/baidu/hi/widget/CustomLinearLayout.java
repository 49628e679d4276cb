package com.baidu.hi.widget;

public class CustomLinearLayout extends android.widget.LinearLayout {

    public CustomLinearLayout(android.content.Context context) {
        super(context);
    }

    public CustomLinearLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    /** What the chat panel is to this layout (the type it takes on; no calls yet). */
    public interface CustomLayoutListener {
    }
}

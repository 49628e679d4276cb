package com.baidu.hi.widget;

// CORE-DATA skeleton
public class EmotionIndicator extends android.widget.LinearLayout {

    public EmotionIndicator(android.content.Context context) {
        super(context);
    }

    public EmotionIndicator(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

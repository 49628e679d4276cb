package com.baidu.hi.widget.progress;

// CORE-DATA skeleton
public class CircleProgress extends android.view.View {

    public CircleProgress(android.content.Context context) {
        super(context);
    }

    public CircleProgress(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

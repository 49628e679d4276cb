package com.baidu.hi.widget.progress;

public class CustomProgressBar extends android.widget.ProgressBar {

    public CustomProgressBar(android.content.Context context) {
        super(context);
    }

    public CustomProgressBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.baidu.hi.widget;

// CORE-DATA skeleton
public class RangeSeekBar extends android.view.View {

    public RangeSeekBar(android.content.Context context) {
        super(context);
    }

    public RangeSeekBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

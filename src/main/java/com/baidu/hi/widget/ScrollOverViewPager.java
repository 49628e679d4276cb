package com.baidu.hi.widget;

// CORE-DATA skeleton
public class ScrollOverViewPager extends android.support.v4.view.ViewPager {

    public ScrollOverViewPager(android.content.Context context) {
        super(context);
    }

    public ScrollOverViewPager(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

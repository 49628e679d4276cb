package com.baidu.hi.widget;

// CORE-DATA skeleton
public class PageContainer extends android.view.ViewGroup {

    public PageContainer(android.content.Context context) {
        super(context);
    }

    public PageContainer(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}

package com.baidu.hi.widget;

public class ExpressScrollLayout extends android.view.ViewGroup {

    public ExpressScrollLayout(android.content.Context context) {
        super(context);
    }

    public ExpressScrollLayout(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}

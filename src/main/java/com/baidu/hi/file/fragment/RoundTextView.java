/*
 * A TextView whose styling comes from a RoundTextHelper built with this view, its context and its
 * attributes. When the helper reports checked, measuring forces a square on the larger current
 * side. After layout, the selected state sets a corner radius of half the height in dp; otherwise
 * the helper reapplies its style.
 */
package com.baidu.hi.file.fragment;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 样式由 RoundTextHelper 控制的 TextView。
 */
public class RoundTextView extends AppCompatTextView {
    private final RoundTextHelper delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new RoundTextHelper(this, context, attrs);
    }

    public RoundTextHelper getDelegate() {
        return delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The square is used only once the view has a nonzero size; for example, a 120x80 view is
        // measured as exactly 120x120.
        if (delegate.isChecked() && getWidth()>0 && getHeight() > 0) {
            int size = Math.max(getWidth(), getHeight());
            int measureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            super.onMeasure(measureSpec, measureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (delegate.isSelected()) {
            // Pixels are turned into dp before they reach the helper; for example, a height of 96
            // px at density 3 gives 96 / 2 / 3 = 16.
            delegate.setCornerRadius(Math.round(getHeight() / 2f / getResources().getDisplayMetrics().density));
        } else {
            delegate.applyStyle();
        }
    }
}

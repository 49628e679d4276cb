/*
 * Measures every page against the same width, takes the tallest as its own height, lays the pages
 * out in a row one group-width apart and scrolls the group to show page mCurScreen. There is no
 * touch handling, so the page changes only through setmCurScreen, which jumps without animation.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pages of the chat operation panel side by side; one page is shown at a time.
 */
public class OperationScrollLayout extends ViewGroup {

    private int mCurScreen;

    public OperationScrollLayout(Context context) {
        super(context);
    }

    public OperationScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** As high as its highest page, within the height it may take. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact or at-most height becomes an at-most limit, so each page reports its own height
        // instead of filling the given one.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, childHeightSpec);
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        }
        // resolveSize keeps the tallest page's height unless the parent's spec fixes or caps it:
        // e.g. pages 180 and 240 under AT_MOST 200 give 200.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        scrollTo(mCurScreen * width, 0);
    }

    public void setmCurScreen(int screen) {
        // Clamped to 0..count-1; with no pages this gives 0.
        mCurScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(mCurScreen * getWidth(), 0);
    }
}

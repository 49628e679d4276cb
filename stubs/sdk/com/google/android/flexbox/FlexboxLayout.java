// Stand-in for com.google.android.flexbox.FlexboxLayout (Google's flexbox-layout is not served on
// Maven Central): a simple wrapping layout. Children go one after another along the main axis (row
// for directions 0/1, column for 2/3) and start a new line when the next one does not fit (wrap != 0);
// alignItems 4 (stretch) sizes every child to its line's cross size.
package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google's FlexboxLayout, which reverses child order for directions 1 and 3, this stub lays
 * every direction out from start to end. It has no justifyContent, alignContent or dividers, and
 * of alignItems it honours only stretch (4); any other value leaves children at the start of their
 * line.
 */
public class FlexboxLayout extends ViewGroup {

    private static final int ALIGN_ITEMS_STRETCH = 4;

    private int flexDirection;
    private int flexWrap;
    private int alignItems;
    /** Per line: index of its first child, then its cross size. */
    private final List<int[]> lines = new ArrayList<>();

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        // The library's constructor reads flexDirection, flexWrap and alignItems from XML
        // attributes. This one reads none, so they stay 0 until the setters run.
        super(context, attrs);
    }

    public void setFlexDirection(int flexDirection) {
        this.flexDirection = flexDirection;
        requestLayout();
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    private boolean isRow() {
        return flexDirection < 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean row = isRow();
        int padMain = row ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int padCross = row ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int mainSpec = row ? widthMeasureSpec : heightMeasureSpec;
        // With wrapping off, a line here can grow past the view, whereas the library shrinks
        // children by their flexShrink (1 by default) to fit.
        int mainLimit = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED || flexWrap == 0
                ? Integer.MAX_VALUE : MeasureSpec.getSize(mainSpec) - padMain;
        lines.clear();
        int lineMain = 0, lineCross = 0, maxMain = 0, totalCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int childMain = mainSize(child, row);
            if (lines.isEmpty() || lineMain > 0 && lineMain + childMain > mainLimit) {
                if (!lines.isEmpty()) {
                    lines.get(lines.size() - 1)[1] = lineCross;
                    totalCross += lineCross;
                }
                lines.add(new int[]{i, 0});
                lineMain = 0;
                lineCross = 0;
            }
            lineMain += childMain;
            lineCross = Math.max(lineCross, crossSize(child, row));
            maxMain = Math.max(maxMain, lineMain);
        }
        if (!lines.isEmpty()) {
            lines.get(lines.size() - 1)[1] = lineCross;
            totalCross += lineCross;
        }
        int mainSize = resolveSize(maxMain + padMain, mainSpec);
        int crossSize = resolveSize(totalCross + padCross, row ? heightMeasureSpec : widthMeasureSpec);
        if (alignItems == ALIGN_ITEMS_STRETCH && lines.size() == 1) {
            lines.get(0)[1] = crossSize - padCross;
        }
        if (alignItems == ALIGN_ITEMS_STRETCH) {
            stretchChildren(row);
        }
        setMeasuredDimension(row ? mainSize : crossSize, row ? crossSize : mainSize);
    }

    private void stretchChildren(boolean row) {
        for (int l = 0; l < lines.size(); l++) {
            int end = l + 1 < lines.size() ? lines.get(l + 1)[0] : getChildCount();
            for (int i = lines.get(l)[0]; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                if (row) {
                    int h = Math.max(0, lines.get(l)[1] - lp.topMargin - lp.bottomMargin);
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    int w = Math.max(0, lines.get(l)[1] - lp.leftMargin - lp.rightMargin);
                    child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
        }
    }

    private static int mainSize(View child, boolean row) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return row ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private static int crossSize(View child, boolean row) {
        return mainSize(child, !row);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean row = isRow();
        int cross = row ? getPaddingTop() : getPaddingLeft();
        for (int n = 0; n < lines.size(); n++) {
            int end = n + 1 < lines.size() ? lines.get(n + 1)[0] : getChildCount();
            int main = row ? getPaddingLeft() : getPaddingTop();
            for (int i = lines.get(n)[0]; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = row ? main + lp.leftMargin : cross + lp.leftMargin;
                int top = row ? cross + lp.topMargin : main + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                main += mainSize(child, row);
            }
            cross += lines.get(n)[1];
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p)
                : new LayoutParams(p.width, p.height);
    }

    /**
     * Unlike the library's LayoutParams, these hold only margins, with no order, flexGrow,
     * flexShrink or alignSelf.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}

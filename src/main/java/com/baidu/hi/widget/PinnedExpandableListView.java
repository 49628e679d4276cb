/*
 * Keeps a group header drawn over the top of an expandable list. The header is an outside view,
 * set with setPinnerHeaderView, that this class measures, lays out at the top and draws after the
 * rows itself. updatePinnedHeader asks the adapter, which must implement PinnedHeaderAdapter,
 * which state the given position has, binds the header through it and slides it up while the next
 * group's row pushes in. Touches over the shown header go to the click listener instead of the
 * rows.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An expandable list whose current group header stays pinned at the top while its children
 * scroll, and is pushed up by the next group's header.
 */
public class PinnedExpandableListView extends ExpandableListView {

    /** The adapter side: which header state a position has, and binding the pinned header. */
    public interface PinnedHeaderAdapter {
        /** 0: no pinned header; 1: header pinned at the top; 2: header being pushed up. */
        int getPinnedHeaderState(boolean isGroupExpanded, int groupPosition, int childPosition);

        /**
         * Binds the header view to the given group and child; this class only ever passes 255 as
         * alpha.
         */
        void configurePinnedHeader(boolean isGroupExpanded, View header, int groupPosition, int childPosition, int alpha);
    }

    private View header;
    /**
     * Set only by updatePinnedHeader; dispatchDraw draws the header, and the touch methods catch
     * taps over it, only while this is true.
     */
    private boolean headerVisible;
    private OnClickListener headerClickListener;

    public PinnedExpandableListView(Context context) {
        super(context);
    }

    public PinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnerHeaderView(View view) {
        header = view;
        if (header != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setOnPinnedHeaderClickLisenter(OnClickListener listener) {
        headerClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            // This class doesn't add the header as a child, so the list's own pass doesn't measure
            // it; it gets the list's own specs.
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (header != null) {
            // Rests the header at the top; updatePinnedHeader moves it up later while it is being
            // pushed.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    /** Rebinds and places the pinned header for the list's first visible position. */
    public void updatePinnedHeader(int groupPosition, int childPosition) {
        // Without a header, a PinnedHeaderAdapter or a valid group nothing changes, and
        // headerVisible keeps its last value.
        if (header == null || !(getExpandableListAdapter() instanceof PinnedHeaderAdapter) || groupPosition < 0) {
            return;
        }
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getExpandableListAdapter();
        boolean expanded = isGroupExpanded(groupPosition);
        int state = adapter.getPinnedHeaderState(expanded, groupPosition, childPosition);
        // Zero until the header has been laid out once.
        int height = header.getHeight();
        int top = 0;
        if (state == 0) {
            headerVisible = false;
            return;
        } else if (state == 2) {
            View first = getChildAt(0);
            if (first != null && first.getBottom() < height) {
                // Example: with a height of 48 and a first row ending at 30, top is -18, so the
                // header's bottom lines up with that row's bottom.
                top = first.getBottom() - height;
            }
        }
        adapter.configurePinnedHeader(expanded, header, groupPosition, childPosition, 255);
        // Lays the header out again only when its top moved, keeping its measured width.
        if (header.getTop() != top) {
            header.layout(0, top, header.getMeasuredWidth(), top + height);
        }
        headerVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows, so the header covers the rows under it.
            drawChild(canvas, header, getDrawingTime());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the down event over the header keeps the rows from getting this gesture, so the
        // rest of it comes to onTouchEvent. The header's bottom is lower than its height while it
        // is pushed up.
        if (headerVisible && headerClickListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getY() <= header.getBottom()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible && headerClickListener != null && ev.getY() <= header.getBottom()) {
            // Every event over the header is consumed, but only the lift counts as a click, even
            // if the finger slid within the header.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                headerClickListener.onClick(header);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}

package com.baidu.hi.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal row that settles with one item in its middle; that item is the selected one, and
 * the adapter (an AutoLocateItemCallback) is asked to show every visible item as selected or not.
 */
public class AutoLocateHorizontalView extends RecyclerView {

    /** The adapter side. */
    public interface AutoLocateItemCallback {
        /** The view the row is anchored at. */
        View getHeaderView();

        void onBindItem(boolean isSelected, int position, RecyclerView.ViewHolder holder, int selectedPosition);
    }

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();

    public AutoLocateHorizontalView(Context context) {
        this(context, null);
    }

    public AutoLocateHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getAdapter() instanceof AutoLocateItemCallback) {
            View center = snapHelper.findSnapView(getLayoutManager());
            int selected = center == null ? NO_POSITION : getChildAdapterPosition(center);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int position = getChildAdapterPosition(child);
                ((AutoLocateItemCallback) getAdapter()).onBindItem(position == selected, position,
                        getChildViewHolder(child), selected);
            }
        }
    }
}

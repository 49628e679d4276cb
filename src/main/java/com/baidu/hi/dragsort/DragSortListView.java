/*
 * Lets a row be moved by long-press and release. The long press records the start row, and the
 * next up or cancel ends the drag; an up over a row reports (from, to) to the DropListener. Both
 * positions count data rows only, with headers subtracted. While a drag is pending every touch is
 * consumed, so the list neither scrolls nor clicks.
 */
package com.baidu.hi.dragsort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place: a long press picks the row up, and letting go
 * reports the move to the drop listener, which reorders the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // With two headers, a long press on list position 5 gives dragFrom 3.
                dragFrom = position - getHeaderViewsCount();
                return true;
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom != INVALID_POSITION && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to != INVALID_POSITION && dropListener != null && ev.getAction() == MotionEvent.ACTION_UP) {
                // A drop on a header clamps to 0: with two headers, a release at position 1 gives
                // max(0, -1) = 0.
                dropListener.drop(dragFrom, Math.max(0, to - getHeaderViewsCount()));
            }
            // This is cleared on cancel too, which reports nothing.
            dragFrom = INVALID_POSITION;
            return true;
        }
        return dragFrom != INVALID_POSITION || super.onTouchEvent(ev);
    }
}

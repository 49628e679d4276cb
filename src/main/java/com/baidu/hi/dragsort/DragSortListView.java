package com.baidu.hi.dragsort;

// CORE-DATA skeleton
public class DragSortListView extends android.widget.ListView {

    public DragSortListView(android.content.Context context) {
        super(context);
    }

    public DragSortListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}

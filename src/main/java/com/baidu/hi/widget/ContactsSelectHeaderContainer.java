/*
 * A LinearLayout that reports child changes to one ChildChangeListener: single adds, removals and
 * size changes. removeAllViews is routed through removeView so that each child is reported.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ContactsSelectHeaderContainer extends LinearLayout {

    private ChildChangeListener childChangeListener;

    public ContactsSelectHeaderContainer(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ContactsSelectHeaderContainer(Context context) {
        super(context);
    }

    /**
     * 设置child发生改变后的事件
     *
     * @param listener
     *         listener
     */
    public void setOnChildChangedNotify(ChildChangeListener listener) {
        this.childChangeListener = listener;

    }

    @Override
    protected void onSizeChanged(int w,int h,int oldw,int oldh) {
        if (childChangeListener != null) {
            // A wider layout is reported as a child added, and onChildNumChanged fires on every
            // size change.
            if (w > oldw) {
                childChangeListener.onChildAdded();
            }
            childChangeListener.onChildNumChanged();
        }
    }

    @Override
    public void removeAllViews() {
        // Removes from the last index down so earlier indices stay valid, and each removal reaches
        // the listener.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            removeView(child);
        }
    }

    @Override
    public void removeView(View view) {
        // The listener runs after the view has been detached.
        super.removeView(view);
        if (childChangeListener != null) {
            childChangeListener.onChildRemoved(view);
        }
    }

    @Override
    public void addView(View child) {
        // Only this one-argument overload is overridden, so views added through other addView
        // overloads are not reported here.
        super.addView(child);
        if (childChangeListener != null) {
            childChangeListener.onChildAdded(child);
        }
    }

    /**
     * 子view发生事件时的callback
     */
    public interface ChildChangeListener {
        /**
         * child增删改的数量时
         */
        void onChildNumChanged();
        /**
         * child发生增加时
         */
        void onChildAdded();
        /**
         * 特定child移除之后
         *
         * @param child
         *      child
         */
        void onChildRemoved(View child);
        /**
         * 特定child增加之后
         *
         * @param child
         *      child
         */
        void onChildAdded(View child);
    }
}

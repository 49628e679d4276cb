/*
 * A HorizontalScrollView that shows or hides left and right arrow views as it scrolls, and that
 * can animate to an absolute x. bindViews supplies the activity, the arrows and the reference
 * views. It must run before the first scroll change, because both visibility passes read the
 * activity without a null check. On each scroll change updateArrowVisibility runs first, then
 * onScrollChanged works out visibility again from the scroll offset. That second result is what
 * stays when all views are bound. init gets the superclass's private OverScroller by reflection
 * for smoothScrollDelta.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;

import java.lang.reflect.Field;

/**
 * 横向滚动栏，根据滚动位置显示或隐藏左右箭头
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {
    /**
     * 控制左右滑动动画的Scroller
     */
    private OverScroller scroller;

    private int rightMargin = 0;
    /**
     * 关联的Activity
     */
    private Activity activity;
    /**
     * 横向可滚动的整体控件
     */
    private View contentView;
    /**
     * 左侧箭头
     */
    private ImageView leftArrow;
    /**
     * 右侧箭头
     */
    private ImageView rightArrow;
    /**
     * 可选择主题里中间的一项
     */
    private View middleView;

    private View endView;

    /**
     * 构造函数
     *
     * @param context
     */
    public ColumnHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ColumnHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateArrowVisibility();
        // If any reference view is unbound, only updateArrowVisibility's result applies.
        if (activity.isFinishing()||contentView == null||leftArrow == null||rightArrow == null||middleView == null||endView == null) {
            return;
        }

        // Content no wider than rightMargin cannot scroll, so both arrows are hidden.
        if (contentView.getWidth() <= rightMargin) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            return;
        }

        if (l == 0) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (contentView.getWidth() - l + middleView.getWidth() + endView.getLeft() == rightMargin) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 传递需要使用到的参数
     *
     * @param activity
     * @param rightMargin
     * @param contentView
     * @param leftArrow
     * @param rightArrow
     * @param middleView
     * @param endView
     */
    public void bindViews(Activity activity, int rightMargin, View contentView, ImageView leftArrow,
            ImageView rightArrow, View middleView, View endView) {
        this.activity = activity;
        this.rightMargin = rightMargin;
        this.contentView = contentView;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.middleView = middleView;
        this.endView = endView;
    }

    /**
     *  可选择主题里箭头的显示和隐藏
     */
    private void updateArrowVisibility() {
        if (activity.isFinishing()||contentView == null) {
            return;
        }
        // A 0 spec is MeasureSpec.UNSPECIFIED, so the view is measured without size limits before
        // its width is compared with rightMargin.
        measure(0, 0);
        if (rightMargin >= getMeasuredWidth()) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            return;
        }

        // This pass uses the view's own left and right edges in its parent, not the scroll offset.
        if (getLeft() == 0) {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (getRight() == getMeasuredWidth() - rightMargin) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取父对象中的Scroller
     */
    private void init() {
        try {
            // Walks up from the runtime class until it reaches HorizontalScrollView, then reads
            // its private mScroller. A failure is only printed and leaves scroller null, which
            // sends smoothScrollDelta to smoothScrollBy.
            Class<?> superClass = getClass();

            do {
                superClass = superClass.getSuperclass();
            } while (!superClass.getName().equals("android.widget.HorizontalScrollView"));

            Field scroller = superClass.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            this.scroller = (OverScroller) scroller.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 滚动一段距离
     */
    @SuppressLint("NewApi")
    private void smoothScrollDelta(int dx, int dy) {
        if (scroller == null) {
            smoothScrollBy(dx, dy);
            return;
        }

        if (getChildCount() == 0) {
            return;
        }

        // The target x is clamped between 0 and the child's width minus the padded viewport:
        // viewport 300, child 1000 and x 600 with dx 500 give 700. Only x moves, over 500 ms, and
        // dy is used only by the fallback.
        int width = getWidth() - getPaddingRight() - getPaddingLeft();
        int right = getChildAt(0).getWidth();
        int maxx = Math.max(0, right - width);
        int scrollX = getScrollX();
        int newScrollX = Math.max(0, Math.min(scrollX + dx, maxx));

        scroller.startScroll(scrollX, getScrollY(), newScrollX - scrollX, 0, 500);
        // The redraw lets the base class's computeScroll step the scroller's animation.
        invalidate();
    }

    /**
     * 平滑滚动到指定位置
     */
    public void smoothScrollToAbsolute(int x, int y) {
        smoothScrollDelta(x - getScrollX(), y - getScrollY());
    }
}

/*
 * Draws one small dot view per ViewPager page inside a LinearLayout and animates the dot of the
 * selected page. Sizes, drawables, animators, orientation and gravity come from XML attributes or
 * defaults, resolved once at construction by readAttrs and then initAnimators. setViewPager
 * rebuilds the dots and subscribes to page changes. The observer from getDataSetObserver rebuilds
 * the dots when the page count changes. mLastPosition records which dot shows the selected state,
 * so the next selection can reverse it.
 */
package com.baidu.hi.voice.record.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.baidu.hi.R;

public class CircleIndicator extends LinearLayout {

    /**
     * Sizes are in pixels, and -1 means unset, which initAnimators replaces with 5dp.
     */
    private int indicatorMargin = -1;
    private int indicatorWidth = -1;
    private int mIndicatorHeight = -1;

    private int animatorRes = R.anim.scale_with_alpha;
    /**
     * A value of 0 means there is no separate unselected animator, so the selected one is played
     * in reverse.
     */
    private int unselectedAnimatorRes = 0;
    int selectedDrawableRes = R.drawable.white_radius;
    int unselectedDrawableRes = R.drawable.white_radius;

    Animator inAnimator;
    Animator outAnimator;
    /**
     * These zero-duration copies are used when dots are created, so new dots jump straight to
     * their end state.
     */
    private Animator inAnimatorInstant;
    private Animator outAnimatorInstant;

    ViewPager viewPager;
    /**
     * Index of the dot last shown as selected, or -1 when there is none.
     */
    int mLastPosition = -1;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttrs(context, attrs);
        initAnimators(context);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // attributes are read by their index in R.styleable.CircleIndicator
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
            // Missing attributes yield -1, so initAnimators can apply the 5dp defaults.
            indicatorWidth = typedArray.getDimensionPixelSize(8, -1);
            mIndicatorHeight = typedArray.getDimensionPixelSize(5, -1);
            indicatorMargin = typedArray.getDimensionPixelSize(6, -1);

            animatorRes = typedArray.getResourceId(0, R.anim.scale_with_alpha);

            unselectedAnimatorRes = typedArray.getResourceId(1, 0);
            selectedDrawableRes = typedArray.getResourceId(2, R.drawable.white_radius);
            // Without an unselected drawable, both states share the selected one.
            unselectedDrawableRes = typedArray.getResourceId(3, selectedDrawableRes);

            int orientation = typedArray.getInt(7, -1);
            // Any value other than VERTICAL, including a missing attribute, gives a horizontal
            // row.
            setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);

            int gravity = typedArray.getInt(4, -1);
            // A negative or missing gravity falls back to centering the dots.
            setGravity(gravity >= 0 ? gravity : Gravity.CENTER);
            typedArray.recycle();
        }
    }

    private void initAnimators(Context context) {
        // initAnimators always runs after readAttrs, so these defaults cover both the constructor
        // without attributes and attributes left out of XML. For example, at density 2.0,
        // dip2px(5) is (int) 10.5, which is 10 px.
        indicatorWidth = (indicatorWidth < 0) ? dip2px(5) : indicatorWidth;
        mIndicatorHeight = (mIndicatorHeight < 0) ? dip2px(5) : mIndicatorHeight;
        indicatorMargin = (indicatorMargin < 0) ? dip2px(5) : indicatorMargin;

        // A resource id of 0 read from XML is treated as unset.
        animatorRes = (animatorRes == 0) ? R.anim.scale_with_alpha : animatorRes;
        inAnimator = createSelectedAnimator(context);
        // Separate instances are inflated because each Animator keeps its own target and state,
        // and the instant copies get a zero duration that the animated ones must not share.
        inAnimatorInstant = createSelectedAnimator(context);
        inAnimatorInstant.setDuration(0);
        outAnimator = createUnselectedAnimator(context);
        outAnimatorInstant = createUnselectedAnimator(context);
        outAnimatorInstant.setDuration(0);

        selectedDrawableRes = (selectedDrawableRes == 0) ? R.drawable.white_radius : selectedDrawableRes;
        unselectedDrawableRes = (unselectedDrawableRes == 0) ? selectedDrawableRes : unselectedDrawableRes;
    }

    @SuppressLint("ResourceType")
    private Animator createSelectedAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorRes);
    }

    @SuppressLint("ResourceType")
    private Animator createUnselectedAnimator(Context context) {

        Animator animator;

        // Without a dedicated resource, the selected animation is reused and run backwards through
        // ReverseInterpolator.
        if (unselectedAnimatorRes == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorRes);
            animator.setInterpolator(new ReverseInterpolator());
        } else {
            animator = AnimatorInflater.loadAnimator(context, unselectedAnimatorRes);
        }

        return animator;
    }

    /**
     * A null pager, or one without an adapter, only stores the reference and leaves the existing
     * dots alone. Otherwise mLastPosition is reset so no stale dot is reverted, and the dots are
     * rebuilt. The listener is removed before it is added, so repeated calls register it only
     * once. The final call marks the current page as selected right away.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            mLastPosition = -1;
            createIndicators();
            this.viewPager.removeOnPageChangeListener(mInternalPageChangeListener);
            this.viewPager.addOnPageChangeListener(mInternalPageChangeListener);
            mInternalPageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
        }
    }

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (viewPager == null) {
                return;
            }

            int newCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
            int currentCount = getChildCount();

            // If the count is unchanged, nothing is rebuilt. If mLastPosition is below the new
            // count (for example -1 or 2 with 5 pages), it takes the pager's current item;
            // otherwise (for example 4 with 3 pages) it resets to -1.
            if (newCount == currentCount) { // No change
                return;
            } else if (mLastPosition < newCount) {
                mLastPosition = viewPager.getCurrentItem();
            } else {
                mLastPosition = -1;
            }

            createIndicators();
        }
    };

    /**
     * The caller must register this observer with the pager's adapter, because the indicator never
     * does so itself.
     */
    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // With no pages it returns without touching the dots or mLastPosition.
                    if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0) {
                        return;
                    }

                    // Running animators are ended before reuse, so their views settle in the final
                    // state before a new target is set.
                    if (outAnimator.isRunning()) {
                        outAnimator.end();
                        outAnimator.cancel();
                    }

                    if (inAnimator.isRunning()) {
                        inAnimator.end();
                        inAnimator.cancel();
                    }

                    View currentIndicator;
                    // The previous dot is reverted only if it still exists; after a rebuild with
                    // fewer dots, getChildAt returns null.
                    if (mLastPosition >= 0 && (currentIndicator = getChildAt(mLastPosition)) != null) {
                        currentIndicator.setBackgroundResource(unselectedDrawableRes);
                        outAnimator.setTarget(currentIndicator);
                        outAnimator.start();
                    }

                    View selectedIndicator = getChildAt(position);
                    if (selectedIndicator != null) {
                        selectedIndicator.setBackgroundResource(selectedDrawableRes);
                        inAnimator.setTarget(selectedIndicator);
                        inAnimator.start();
                    }
                    // Updated even when no view exists at position, for example with a single
                    // page, where no dots are created.
                    mLastPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };

    void createIndicators() {
        // All dots are removed first, and with zero or one page none are added back, so a single
        // page shows no indicator.
        removeAllViews();
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count <= 1) {
            return;
        }

        int currentItem = viewPager.getCurrentItem();
        int orientation = getOrientation();

        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                // One instant animator is retargeted for each dot; addIndicator ends a
                // still-running one before starting it again.
                addIndicator(orientation, selectedDrawableRes, inAnimatorInstant);
            } else {
                addIndicator(orientation, unselectedDrawableRes, outAnimatorInstant);
            }
        }
    }

    private void addIndicator(int orientation, @DrawableRes int indicatorBackground, Animator animator) {

        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View indicator = new View(getContext());
        indicator.setBackgroundResource(indicatorBackground);
        // Added with the fixed width and height; the cast below relies on addView inside a
        // LinearLayout producing LinearLayout params.
        addView(indicator, indicatorWidth, mIndicatorHeight);
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();

        // Margins are set only along the layout axis, so the gap between two neighbouring dots is
        // twice indicatorMargin.
        if (orientation == HORIZONTAL) {
            params.leftMargin = indicatorMargin;
            params.rightMargin = indicatorMargin;
        } else {
            params.topMargin = indicatorMargin;
            params.bottomMargin = indicatorMargin;
        }

        indicator.setLayoutParams(params);
        animator.setTarget(indicator);
        animator.start();
    }

    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value. For example, 5dp at density
        // 1.5 is (int) 8.0, which is 8.
        return (int) (dpValue * scale + 0.5f);
    }

    class ReverseInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // Maps progress t to 1 - t, so 0 gives 1 and 1 gives 0; abs keeps the result
            // non-negative if the input goes past 1.
            return Math.abs(1.0f - input);
        }
    }
}

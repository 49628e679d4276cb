/*
 * Lays the children side by side, each the group's width, and shows page currentScreen by
 * scrolling the whole group. A horizontal move past the touch slop, or a down while a glide is
 * running, is intercepted. onTouchEvent then drags the strip with the finger and, on up or cancel,
 * picks a page by fling speed or else the nearest one, and glides there. The gesture detector is
 * fed only from onInterceptTouchEvent, so it sees events until the container takes them over.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, one screen wide each; the user swipes between them and the screen can jump
 * (setToScreen) or glide (snapToScreen) to a page.
 */
public class PageContainer extends ViewGroup {

    /** Told which page is shown, and whether it was reached by a swipe or a snap. */
    public interface PageChangeListener {
        /**
         * bySnap is true from snapToScreen, which includes every swipe, and false from
         * setToScreen.
         */
        void page(int index, boolean bySnap);
    }

    /**
     * In pixels per second, the unit computeCurrentVelocity(1000) gives; a faster release turns
     * one page wherever the strip stands.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller scroller;
    private final int touchSlop;
    /**
     * Obtained on the first handled touch and recycled on up or cancel, so each tracker covers one
     * gesture.
     */
    private VelocityTracker velocityTracker;
    private PageChangeListener listener;
    private GestureDetector gestureDetector;
    private int currentScreen;
    /**
     * X of the last event applied, so each move scrolls only by the distance since the previous
     * one.
     */
    private float lastX;
    /**
     * True while a drag is under way or a running glide was caught; onInterceptTouchEvent returns
     * it.
     */
    private boolean dragging;

    public PageContainer(Context context) {
        this(context, null);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageListener(PageChangeListener listener) {
        this.listener = listener;
    }

    /** Also shows the container's touches to the given detector (e.g. to tell flings). */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        scrollTo(currentScreen * width, 0);
    }

    private int clamp(int screen) {
        // With no children the min gives -1 and the max lifts it to 0.
        return Math.max(0, Math.min(screen, getChildCount() - 1));
    }

    /** Shows the page at once. */
    public void setToScreen(int screen) {
        currentScreen = clamp(screen);
        scrollTo(currentScreen * getWidth(), 0);
        if (listener != null) {
            listener.page(currentScreen, false);
        }
    }

    /** Glides to the page. */
    public void snapToScreen(int screen) {
        currentScreen = clamp(screen);
        int dx = currentScreen * getWidth() - getScrollX();
        // The duration in ms equals the distance in pixels: e.g. gliding from 300 to 720 takes 420
        // ms.
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
        invalidate();
        if (listener != null) {
            listener.page(currentScreen, true);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                // A down during a running glide is taken at once, so the user can catch the moving
                // strip.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop) {
                    dragging = true;
                    // Moving the origin here keeps the strip from jumping by the slop distance on
                    // the first drag step.
                    lastX = ev.getX();
                }
                break;
            default:
                // Up and cancel end the drag, so the next gesture starts from a fresh state.
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    // Stops the glide where it is, so the finger picks up the strip at its current
                    // offset.
                    scroller.abortAnimation();
                }
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolls against the finger: a finger moving 30 px left scrolls 30 px right,
                // toward the next page.
                scrollBy((int) (lastX - ev.getX()), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // A positive velocity is a finger moving right, so it goes back a page; the clamp
                // keeps page 0 at 0.
                if (velocity > SNAP_VELOCITY) {
                    snapToScreen(currentScreen - 1);
                } else if (velocity < -SNAP_VELOCITY) {
                    snapToScreen(currentScreen + 1);
                } else {
                    // Picks the page whose middle is nearest: e.g. width 480 and scrollX 700 give
                    // 940/480 = 1, while 730 gives 2. The max guards against dividing by a width
                    // of 0.
                    snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }
}

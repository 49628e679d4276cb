package com.baidu.hi.ui.swipe;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Closes the screen when the user drags it from the left edge to the right, and lets a screen
 * draw one of its views (its navigation bar) under the status bar.
 */
public class SwipeBackActivity extends FragmentActivity {

    private boolean swipeBackEnable = true;
    private float downX = -1;
    private int customizeNaviBar;
    private int customizeColor;
    private boolean darkStatusIcons = true;
    private boolean naviBarPadded;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            float edge = getResources().getDisplayMetrics().density * 24;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX() <= edge ? ev.getX() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (downX >= 0 && ev.getX() - downX > getWindow().getDecorView().getWidth() / 3f) {
                        downX = -1;
                        finish();
                        return true;
                    }
                    downX = -1;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @param viewId the view that stands in the status bar's place once the screen goes full screen
     */
    public void setCustomizeNaviBar(int viewId) {
        customizeNaviBar = viewId;
    }

    public int getCustomizeNaviBar() {
        return customizeNaviBar;
    }

    /**
     * @param color          a colour resource, or 0 for a transparent status bar
     * @param darkStatusIcons dark icons for a light background
     */
    public void setCustomizeColor(int color, boolean darkStatusIcons) {
        customizeColor = color;
        this.darkStatusIcons = darkStatusIcons;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (customizeNaviBar != 0) {
            setStatusBarFullScreen();
        }
    }

    /**
     * Paints the status bar in the customize colour.
     */
    public void setStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(customizeColor == 0 ? Color.TRANSPARENT : ContextCompat.getColor(this, customizeColor));
        setStatusIcons(window.getDecorView().getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
    }

    /**
     * Lays the content under a transparent status bar and moves the navigation bar view down by
     * the status bar's height.
     */
    public void setStatusBarFullScreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setStatusIcons(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        View naviBar = customizeNaviBar != 0 ? findViewById(customizeNaviBar) : null;
        if (naviBar != null && !naviBarPadded) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            naviBar.setPadding(naviBar.getPaddingLeft(), naviBar.getPaddingTop() + height,
                    naviBar.getPaddingRight(), naviBar.getPaddingBottom());
            naviBarPadded = true;
        }
    }

    private void setStatusIcons(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = darkStatusIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}

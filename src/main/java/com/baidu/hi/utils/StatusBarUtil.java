/*
 * Lays activity content out around the system status bar and colors the bar. fitStatusBar acts
 * only when the window has the translucent-status flag, and it pushes a view down by the bar
 * height read from the framework resource. setStatusBarColor sets the bar color and, from API 23,
 * switches the light-status-bar flag that chooses the icon shade.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class StatusBarUtil {
    private StatusBarUtil() {
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the name is not found, and that becomes a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True when the window draws under the status bar. */
    @SuppressWarnings("deprecation")
    public static boolean isTranslucent(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    /** Under a translucent status bar, moves the view below it (by margin, or else by padding). */
    public static void fitStatusBar(Activity activity, int viewId, boolean asMargin) {
        if (activity == null || !isTranslucent(activity)) {
            return;
        }
        View view = activity.findViewById(viewId);
        if (view == null) {
            return;
        }
        // The height is added to the current margin or padding, so each call shifts the view
        // again: two calls move it down by twice the height.
        int h = getStatusBarHeight(activity);
        if (asMargin && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin += h;
            // Changing the params object in place does not trigger a relayout, hence the request;
            // setPadding below relayouts on its own.
            view.requestLayout();
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + h, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Colors the status bar; darkIcons asks for dark icons on a light bar (API 23+). */
    public static void setStatusBarColor(Activity activity, int color, boolean darkIcons) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}

/*
 * Shows and hides the soft keyboard for a view, and watches the activity's content layout to tell
 * from the visible window height whether the keyboard is up, sizing the input panel and reporting
 * each change once.
 */
package com.baidu.hi.kpswitch.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.baidu.hi.kpswitch.widget.KPSwitchPanelLinearLayout;

public final class KeyboardUtil {
    public interface KeyboardStateListener {
        void onKeyboardShowing(boolean isShow);
    }

    private KeyboardUtil() {
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        // getSystemService can give null, so the call is skipped rather than failing.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    /**
     * Watches the activity's visible height: a drop of more than a quarter of the screen is the
     * keyboard. The panel takes the keyboard's height and is hidden while the keyboard shows.
     */
    public static void attach(Activity activity, final KPSwitchPanelLinearLayout panel, final KeyboardStateListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last reported state, so the listener hears only changes and not every layout pass.
            private boolean showing;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int screen = content.getRootView().getHeight();
                // Height hidden below the visible frame: a 2000 px screen with r.bottom 1200 gives
                // 800, above 2000 / 4 = 500, so the keyboard counts as shown.
                int keyboard = screen - r.bottom;
                boolean show = keyboard > screen / 4;
                if (show) {
                    // Runs on every layout pass while the keyboard shows, not only on a change, so
                    // the panel keeps the latest keyboard height and stays hidden.
                    panel.setPanelHeight(keyboard);
                    panel.setVisibility(View.GONE);
                }
                if (show != showing) {
                    showing = show;
                    if (listener != null) {
                        listener.onKeyboardShowing(show);
                    }
                }
            }
        });
    }
}

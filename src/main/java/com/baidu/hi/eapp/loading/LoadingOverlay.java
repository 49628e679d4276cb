/*
 * Shows and hides a loading layout with a text label, inflated from a ViewStub on first use,
 * posting each change to the caller's Handler under the tokens "displaySetting" and
 * "dismissSetting". show binds views, cancels pending changes and posts a step that makes the
 * layout visible and sets its text. Tapping the layout or calling hide posts a slide-out step.
 * Both are posted for the current uptime, so they run as soon as the Handler reaches them; with a
 * null Handler neither runs.
 */
package com.baidu.hi.eapp.loading;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 添加加载提示
 */
public class LoadingOverlay {

    View loadingView;

    TextView textView;

    private ViewStub loadingStub;

    /**
     * 如果有pending的和display或dismiss的，取消掉
     */
    private void cancelPending(final Handler handler) {
        if (null != handler) {
            // These interned literals are the same objects used as tokens in postAtTime, which
            // Handler matches by identity.
            handler.removeCallbacksAndMessages("displaySetting");
            handler.removeCallbacksAndMessages("dismissSetting");
        }
    }

    public void hide(final Activity activity,
                     final Handler handler) {
        cancelPending(handler);
        if (null != handler) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Hides only when currently visible, so repeated hide calls start no second
                    // slide-out.
                    if (isVisible() && loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        loadingView.clearAnimation();

                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                                R.anim.slide_out);
                        loadingView.startAnimation(animation);
                    }
                }
            }, "dismissSetting", SystemClock.uptimeMillis());
        }
    }

    private void bindViews(final Activity activity,
                           final Handler handler) {

        if (loadingStub == null) {
            // A ViewStub inflates only once; the kept loadingStub makes later calls skip this
            // block.
            loadingStub = (ViewStub) activity.findViewById(R.id.common_loading_stub);

            if (loadingStub != null) {
                loadingView = loadingStub.inflate().findViewById(R.id.common_chat_loading_layout);
            }
        }

        if (loadingView == null) {
            loadingView = activity.findViewById(R.id.common_chat_loading_layout);
        }

        if (loadingView != null) {
            textView = (TextView) loadingView.findViewById(R.id.loading_text);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide(activity, handler);
                }
            });
        }
    }

    public void show(final Activity activity,
                      final Handler handler, final int resId) {
        bindViews(activity, handler);
        cancelPending(handler);

        if (null != handler) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        // resId goes to setText(int), so it must be a string resource id.
                        textView.setText(resId);
                    }
                }
            }, "displaySetting", SystemClock.uptimeMillis());
        }
    }

    /**
     * isShown is true only when the view and all its ancestors are VISIBLE, so the result is the
     * same as checking the view's own visibility.
     */
    boolean isVisible() {
        return loadingView != null &&
                (loadingView.getVisibility()== View.VISIBLE || loadingView.isShown());
    }
}

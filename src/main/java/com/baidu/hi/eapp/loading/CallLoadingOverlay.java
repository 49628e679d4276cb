/*
 * Shows and hides a loading banner inflated from a ViewStub, scheduling both steps on the caller's
 * Handler under the tokens "display" and "dismiss" so pending steps can be cancelled. show binds
 * views, cancels pending steps and posts a slide-in after the given delay, and a shown banner
 * schedules its own slide-out 2000 ms later. Tapping the banner reports an EappReport built with
 * 13, calls the OverlayListener and hides it at once. With a null Handler, show only binds views.
 */
package com.baidu.hi.eapp.loading;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.ReportManager;

/**
 * 添加加载提示
 */
public class CallLoadingOverlay {

    View loadingView;

    private ViewStub loadingStub;

    final OverlayListener listener;

    public CallLoadingOverlay(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * 如果有pending的和display或dismiss的，取消掉
     */
    private void cancelPending(final Handler handler) {
        if (null != handler) {
            // Handler matches tokens by identity, and these literals are interned, so they are the
            // same objects passed to postAtTime below.
            handler.removeCallbacksAndMessages("display");
            handler.removeCallbacksAndMessages("dismiss");
        }
    }

    public void hide(final Activity activity,
                     final Handler handler, final long duration) {
        cancelPending(handler);

        if (null != handler) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Only a visible banner is hidden, so a dismiss that fires after an earlier
                    // hide does nothing.
                    if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                        loadingView.clearAnimation();

                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                                R.anim.slide_out);
                        loadingView.startAnimation(animation);
                    }
                }
            }, "dismiss", SystemClock.uptimeMillis() + duration);
        }
    }

    private void bindViews(final Activity activity,
                           final Handler handler) {

        // A ViewStub can inflate only once; after the first lookup loadingStub is kept and this
        // block is skipped.
        if (loadingStub == null) {
            loadingStub = (ViewStub) activity.findViewById(R.id.eapp_hide_racall);

            if (loadingStub != null) {
                loadingView = loadingStub.inflate().findViewById(R.id.container);
            }
        }

        if (loadingView == null) {
            // Falls back to a direct lookup when the stub was not found or did not yield the
            // container.
            loadingView = activity.findViewById(R.id.container);
        }

        if (loadingView != null) {
            // Each show call replaces the click listener, so it captures the latest activity and
            // handler.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EappReport baseEvent = new EappReport(13);
                    ReportManager.getInstance().report(baseEvent);
                    listener.onHide();
                    hide(activity, handler, 0);
                }
            });
        }
    }

    public void show(final Activity activity,
                      final Handler handler, final long duration) {
        bindViews(activity, handler);
        cancelPending(handler);

        if (null != handler) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingView.clearAnimation();
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                                R.anim.slide_in);
                        loadingView.startAnimation(animation);
                        handler.removeCallbacksAndMessages("dismiss");
                        // hide cancels pending steps itself, then schedules the slide-out 2000 ms
                        // after the banner appears.
                        hide(activity, handler, 2000);
                    }
                }
            }, "display", SystemClock.uptimeMillis() + duration);
        }
    }

    public interface OverlayListener {
        void onHide();
    }
}

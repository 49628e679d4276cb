/*
 * Shows a draggable floating incoming-call card above other apps, with the caller's department,
 * name and avatar, and reports whether the card appeared. show first removes any card still on
 * screen, then initView builds a fresh view and window parameters, and show adds the view through
 * the window manager. The view, the window manager and the layout parameters are shared fields, so
 * the drag listener moves and dismisses the same window that show added. The vertical position a
 * user drags the card to is saved and used by the next initView.
 */
package com.baidu.hi.logic;


import com.baidu.hi.utils.AppUtil;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.overlaypermission.OverlayPermissionChecker;
import com.facebook.drawee.view.SimpleDraweeView;

public class InComingLogic {
    @SuppressLint("StaticFieldLeak")
    private static volatile InComingLogic instance;

    /**
     * Null whenever no card is attached; hide and the pre-draw listener both test it before
     * touching the window.
     */
    View rootView;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;

    private TextView departmentView;
    private TextView nameView;
    private SimpleDraweeView headView;

    @SuppressLint("InflateParams")
    private void initView() {
        windowManager = (WindowManager) HiApplication.context.getSystemService(Context.WINDOW_SERVICE);
        int windoType;
        // Picks the window type by API level: 26 and up use the application overlay type, level 25
        // uses the phone type, and older levels use the toast type.
        if (Build.VERSION.SDK_INT >= 26) {
            windoType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 25) {
            windoType = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            windoType = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // The size is fixed in dp and converted to pixels. Not-touch-modal lets touches outside
        // the card reach the windows behind it, and the other flags keep the screen on and show
        // the card over the lock screen.
        layoutParams = new WindowManager.LayoutParams(ToastUtil.dip2px(330.0f),
                ToastUtil.dip2px(134.33f),
                windoType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSPARENT);
        // A value of -1 means no drag position was saved, so the card is centred; otherwise it is
        // centred horizontally at the y offset the drag listener stored on release.
        int screen = PreferenceUtil.getInt(
                "incoming_screen_y", -1);
        if (screen == -1) {
            layoutParams.gravity = Gravity.CENTER;
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.y = screen;
        }

        rootView = LayoutInflater.from(HiApplication.context).inflate(R.layout.incoming_call_layout, null, false);
        TextView tips = rootView.findViewById(R.id.tips);
        tips.setText(HiApplication.context.getString(R.string.incoming_call_tips, AppUtil.getAppName(HiApplication.context)));
        departmentView = rootView.findViewById(R.id.department);
        nameView = rootView.findViewById(R.id.name);
        headView = rootView.findViewById(R.id.head);
        View hideView = rootView.findViewById(R.id.hide);
        // The close button is hidden, so its click listener only fires if the view is made visible
        // again.
        hideView.setVisibility(View.GONE); // 去掉关闭按钮
        rootView.setOnTouchListener(new DragTouchListener());
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Runs once before the first draw and reapplies the layout parameters to the attached
        // window; returning false when the view is already gone cancels that draw.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (rootView == null) {
                    return false;
                }
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                if (windowManager != null) {
                    windowManager.updateViewLayout(rootView, layoutParams);
                }

                return true;
            }

        });

    }

    public @interface SystemAlertWindowStatus {
    }

    public @interface SystemAlertWindowOpt {
    }

    public static InComingLogic getInstance() {
        if (null == instance) {
            synchronized (InComingLogic.class) {
                if (null == instance) {
                    instance = new InComingLogic();
                }
            }
        }
        return instance;
    }


    @SuppressLint("InflateParams")
    private InComingLogic() {

    }

    /**
     * Every call hides the current card first, so at most one card is attached; uk is used for the
     * avatar only when avatar is not a valid URL.
     */
    public void show(long uk, String department, String name, String avatar) {
        LogUtil.d("InComingLogic", "show:" + uk + "  department:" + department + "name:" + name);
        ImageLoader imageLoader = ImageLoader.getInstance();
        hide();
        initView();
        boolean allowDrawOverlays = OverlayPermissionChecker.canDrawOverlays();
        int systemAlertStatus = PreferenceUtil.getInt("incoming_setting", 1);
        try {
            // The card is added only when overlay permission is not granted or the stored
            // incoming_setting is 1, its default; otherwise nothing is shown or reported.
            if (!allowDrawOverlays || systemAlertStatus == 1) {
                departmentView.setText(department);
                nameView.setText(name);
                if (URLUtil.isValidUrl(avatar)) {
                    imageLoader.loadOnlineHeadIcon(avatar, headView);
                } else {
                    imageLoader.loadFriendAvatar(avatar, uk, headView);
                }
                windowManager.addView(rootView, layoutParams);
                BusinessReport.reportIncomingShow(1);
            }
        } catch (Exception e) {
            BusinessReport.reportIncomingShow(0);
            e.printStackTrace();
            LogUtil.e("InComingLogic", e.getMessage(), e);
        }

    }

    /**
     * Moves the card with the finger and, on release, saves its vertical offset and hides the
     * card.
     */
    class DragTouchListener implements View.OnTouchListener {
        private float downRawX;
        private float downRawY;
        private float originX;
        private float originY;

        private float moveRawX;
        private float moveRawY;
        private float deltaX;
        private float deltaY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean consumed = false;
            int action = event.getAction();
            // Stores the finger position and the window's starting offset, which the release test
            // compares against.
            if (action == MotionEvent.ACTION_DOWN) {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                originX = layoutParams.x;
                originY = layoutParams.y;
            } else if (action == MotionEvent.ACTION_MOVE) {
                moveRawX = event.getRawX();
                moveRawY = event.getRawY();
                // Each delta is truncated to whole pixels, and the down point moves forward by
                // the applied pixels, so the remainder carries into the next step. For example,
                // raw y going from 100 to 112.7 adds 12 to y.
                deltaX = (int) (moveRawX - downRawX);
                deltaY = (int) (moveRawY - downRawY);
                layoutParams.x += deltaX;
                layoutParams.y += deltaY;
                if (windowManager != null) {
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
                downRawX += deltaX;
                downRawY += deltaY;
            } else if (action == MotionEvent.ACTION_UP) {

                // Total movement under 5 px on both axes counts as a tap. For example, x moving 3
                // and y moving 2 gives consumed false, so the event is not consumed.
                boolean clickX = Math.abs(layoutParams.x - originX) < 5;

                boolean clickY = Math.abs(layoutParams.y - originY) < 5;
                consumed = !clickX || !clickY;
                // Resets the horizontal offset and gravity so the saved y is read the way initView
                // uses it; the card is removed after a drag as well as after a tap.
                layoutParams.x = 0;
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                PreferenceUtil.putInt("incoming_screen_y", layoutParams.y);
                hide();
            }
            return consumed;
        }
    }

    public void hide() {
        LogUtil.d("InComingLogic", "hide");
        try {
            if (rootView != null) {
                // removeViewImmediate detaches the view at once, and clearing rootView makes a
                // second hide do nothing; exceptions are logged, not thrown.
                windowManager.removeViewImmediate(rootView);
                rootView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("InComingLogic", e.getMessage(), e);
        }
    }

    /**
     * The call result is reported as 0 for dismissed and 1 for accepted.
     */
    public void reportCallDismissed() {
        BusinessReport.reportIncomingResult(0);
    }

    public void reportCallAccepted() {
        BusinessReport.reportIncomingResult(1);
    }
}

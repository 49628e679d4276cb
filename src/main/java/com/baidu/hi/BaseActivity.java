package com.baidu.hi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.hi.utils.UIEvent;

/**
 * The base of the app's screens: onCreate sets the layout of getLayoutId and runs initView,
 * initParam (which may use the views), initListener and initHandler; the handler receives the UIEvent broadcasts while the
 * screen lives. Screens that route their touches through dispatchTouchProcess get checkFling
 * with the direction of a fling: 1 up, 2 down, 3 left, 4 right.
 */
public class BaseActivity extends BaseBridgeActivity {

    public static final int FLING_UP = 1;
    public static final int FLING_DOWN = 2;
    public static final int FLING_LEFT = 3;
    public static final int FLING_RIGHT = 4;

    private Handler uiHandler;
    private GestureDetector flingDetector;
    private boolean restartHeartbeat = true;
    private boolean refreshCaches = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        // Registered first: requests sent from initView/initParam may be answered before they end.
        uiHandler = initHandler();
        UIEvent.getInstance().registerHandler(uiHandler);
        initView(this);
        initParam(this);
        initListener(this);
        flingDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                float min = getResources().getDisplayMetrics().density * 80;
                if (Math.abs(dx) > Math.abs(dy) * 2 && Math.abs(dx) > min) {
                    checkFling(dx > 0 ? FLING_RIGHT : FLING_LEFT);
                    return true;
                } else if (Math.abs(dy) > Math.abs(dx) * 2 && Math.abs(dy) > min) {
                    checkFling(dy > 0 ? FLING_DOWN : FLING_UP);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        UIEvent.getInstance().unregisterHandler(uiHandler);
        super.onDestroy();
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void initParam(Context context) {
    }

    protected void initView(Context context) {
    }

    protected void initListener(Context context) {
    }

    protected Handler initHandler() {
        return null;
    }

    /**
     * @param direction FLING_UP, FLING_DOWN, FLING_LEFT or FLING_RIGHT
     */
    protected void checkFling(int direction) {
    }

    /**
     * Single-finger touches: looks for a fling, then dispatches as usual.
     */
    public boolean dispatchTouchProcess(MotionEvent ev) {
        if (flingDetector != null) {
            flingDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touches of several fingers: dispatched as usual, without fling detection.
     */
    public boolean dispatchDoubleTouchProcess(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * For screens shown before login: the IM heartbeat is not restarted when they resume. The
     * session code asks isRestartHeartbeat of the resumed screen.
     */
    protected void disableRestartHeartbeat() {
        restartHeartbeat = false;
    }

    /**
     * For screens shown before login: resuming does not refresh the caches. The session code
     * asks isRefreshCaches of the resumed screen.
     */
    protected void disableRefreshCaches() {
        refreshCaches = false;
    }

    public boolean isRestartHeartbeat() {
        return restartHeartbeat;
    }

    public boolean isRefreshCaches() {
        return refreshCaches;
    }
}

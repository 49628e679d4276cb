package com.baidu.hi.luckymoney;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A lucky-money screen part: it has a presenter (made once from getPresenterHost and attached to
 * getViewHost), sees the screen's touches first (flings reach checkFling) and may veto the
 * screen's finishing (onBackPressed).
 */
public abstract class BaseFragment extends Fragment {

    protected static final int FLING_UP = 1;
    protected static final int FLING_DOWN = 2;
    protected static final int FLING_LEFT = 3;
    protected static final int FLING_RIGHT = 4;

    private PresenterHost presenter;
    private GestureDetector flingDetector;

    public abstract PresenterHost getPresenterHost();

    public abstract PresenterViewHost getViewHost();

    public PresenterHost getPresenter() {
        if (presenter == null) {
            presenter = getPresenterHost();
            if (presenter != null) {
                presenter.attachView(getViewHost());
            }
        }
        return presenter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHost) {
            ((FragmentHost) context).setFragment(this);
        }
        final float min = context.getResources().getDisplayMetrics().density * 80;
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter();
    }

    /** true lets the screen finish. */
    public boolean onBackPressed() {
        return true;
    }

    /** Watches the touch for flings, then lets the screen dispatch it. */
    public boolean dispatchTouchProcess(MotionEvent event) {
        if (flingDetector != null) {
            flingDetector.onTouchEvent(event);
        }
        return getActivity() instanceof FragmentHost
                && ((FragmentHost) getActivity()).dispatchFragmentTouchEvent(event);
    }

    /** A fling in a FLING_* direction. */
    protected void checkFling(int direction) {
    }

    /** Plays the envelope's entrance, for fragments that show one. */
    public void startEnvelopeAnimation() {
    }
}

package com.baidu.hi.luckymoney;

import android.view.MotionEvent;

/** The screen a lucky-money fragment lives in: it routes touches through the current fragment. */
public interface FragmentHost {

    /** The fragment that now gets touches and may veto finishing. */
    void setFragment(BaseFragment fragment);

    /** The screen's own touch dispatch, for a fragment that lets a touch through. */
    boolean dispatchFragmentTouchEvent(MotionEvent event);
}

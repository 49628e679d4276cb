/*
 * Base listener that ignores found gestures and, when no gesture is found, starts BeepSdkService
 * verification with the stored context and type. Subclasses must still implement
 * onGestureRecognized.
 */
package com.baidu.hi.beep;

import android.content.Context;

import com.baidu.hi.beep.sdk.BeepSdkService;
import com.baidu.hi.utils.LogUtil;

/**
 * 处理触发手势抽象类
 *
 */
public abstract class BeepListenerImpl implements BeepListener {

    private Context context;
    private int type;

    public BeepListenerImpl(Context context, int type) {
        this.context = context;
        this.type = type;
    }
    /**
     * The no-argument form leaves context null, so onGestureNotFound then only logs and starts no
     * verification.
     */
    public BeepListenerImpl() {
    }

    @Override
    public void onGestureFound(String phone) {
    }

    @Override
    public void onGestureNotFound(String phone) {
        LogUtil.i("BeepListenerImp", "--gestureNotFound--" + type);
        if (null != context)
            BeepSdkService.getInstance().startVerify(context, type);
    }

}

/*
 * Presenter that forwards gesture actions from a BeepGestureView to the BeepSdkService singleton,
 * using the stored Context on every call. Only verifyGesture reports back: a recognized result
 * calls showBeepModify on the view and a not-found result calls hintBeepModify. The other three
 * actions pass either no listener or a fixed number, so nothing reaches the view from them.
 */
package com.baidu.hi.beep.presenter;

import android.content.Context;

import com.baidu.hi.beep.BeepListenerImpl;
import com.baidu.hi.beep.sdk.BeepSdkService;

public class BeepGestureController implements GestureActions{


    private final Context context;
    final BeepGestureView sdkManager;

    public BeepGestureController(Context context, BeepGestureView sdkManager) {
        this.context = context;
        this.sdkManager = sdkManager;
    }

    @Override
    public void verifyGesture() {
        BeepSdkService.getInstance().queryGestureExist(context, new BeepListenerImpl() {
            @Override
            public void onGestureRecognized(String result) {
                sdkManager.showBeepModify();
            }

            @Override
            public void onGestureNotFound(String result) {
                sdkManager.hintBeepModify();
            }
        });
    }

    @Override
    public void modifyGesture() {
        BeepSdkService.getInstance().modifyGesture(context, null);
    }

    @Override
    public void wipeData() {
        BeepSdkService.getInstance().wipeData(context, 127);
    }

    @Override
    public void unregisterServer() {
        BeepSdkService.getInstance().unregister(context, null);
    }
}

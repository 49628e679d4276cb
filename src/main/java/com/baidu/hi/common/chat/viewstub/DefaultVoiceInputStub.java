/*
 * An IVoiceInputStubCallBack that opens no panel: show hands control straight back through the
 * listener, and clearResult does nothing.
 */
package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;

import com.baidu.hi.voiceinput.VoiceInputListener;

/**
 * 没有语音识别引擎时的语音输入面板: 打开即关闭, 输入板回来, 没有识别结果.
 */
public class DefaultVoiceInputStub implements IVoiceInputStubCallBack {
    private String params;
    private boolean autoShow;

    @Override
    public void setVoiceInputParams(String params) {
        this.params = params;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    @Override
    public void show(Activity activity, int height, VoiceInputListener listener) {
        // Dismiss with false comes first, then onExist, both on the caller's thread before show
        // returns.
        listener.dismissBoardListener(false);
        listener.onExist();
    }

    @Override
    public void clearResult(CharSequence text) {
    }
}

package com.baidu.hi.common.chat.viewstub;

import android.app.Activity;

import com.baidu.hi.voiceinput.VoiceInputListener;

/**
 * 语音输入 (说话转文字) 面板.
 */
public interface IVoiceInputStubCallBack {
    void setVoiceInputParams(String params);

    void setAutoShow(boolean autoShow);

    /** 在 activity 底部打开面板, 高 height 像素, 识别结果交给 listener. */
    void show(Activity activity, int height, VoiceInputListener listener);

    /** 清掉已识别的文字. */
    void clearResult(CharSequence text);
}

package com.baidu.hi.voice.utils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.LoginOpt;

//voip初始时候的配置
public class VoipConfig {
    // 采样率
    public static final int sampleRate = DebugSetConfig.getInstance().getSampleRate();
    //语音通话服务器地址
    public static final String serverUrl = "bdqu://" + LoginOpt.getHost() + ":" + LoginOpt.getPort() + "/comm";
    //语音通话录音存放地址
    public static final String recordDir = Constant.ROOT_DIR + "/baiduhivoiprecord";
}

package com.baidu.hi.webapp.core.webview.input;

/** Where the web input bar sends what the user typed, for the page's input of that key. */
public interface InputCallBack {

    void sendInputContent(String inputKey, String content);

    void sendInputEmotion(String inputKey, String emotionId);

    /** The bar's height changed to dp. */
    void onGlobalChange(String inputKey, int dp);
}

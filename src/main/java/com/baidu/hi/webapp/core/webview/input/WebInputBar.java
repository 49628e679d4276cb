/*
 * Declares what a web page's bottom input bar offers: binding a context, opening or configuring
 * the bar for a given input key, hiding it, and reporting its height, view and fixed state. A
 * single callback receives what the user enters.
 */
package com.baidu.hi.webapp.core.webview.input;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public interface WebInputBar {
    public void openInputBar(Activity activity, String inputKey);

    public void configureInputBar(Activity activity, String inputKey, ArrayList<String> list, boolean fixed,
                                  int inputLimit, String placeHolder, int inputType, String draft, List<String> accepts,
                                  int cameraMode, boolean supportGif, int maxChooseLimit, String voiceInputParams);

    public void hideInputBar(String inputKey);

    void setCallback(InputCallBack callback);

    /**
     * Returns true only when a visible bar was closed.
     */
    boolean closeIfShowing();

    public void bindContext(Context context);

    public void hideInputStub();

    void hideCoverView();

    int getInputHeight();

    public HiWebInputView getInputView();

    public void setWebLayout(RelativeLayout layout);

    boolean isInputFixed();

    public void reset();
}

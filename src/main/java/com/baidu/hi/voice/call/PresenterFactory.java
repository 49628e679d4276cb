package com.baidu.hi.voice.call;

import com.baidu.hi.voice.view.CallView;

/**
 * Base of the call screen presenters: holds the view between attachView and detachView.
 */
public class PresenterFactory {
    private CallView ui;

    public void attachView(CallView view) {
        ui = view;
    }

    public void detachView(CallView view) {
        if (ui == view) {
            ui = null;
        }
    }

    /** the attached view, or null */
    public CallView getUi() {
        return ui;
    }
}

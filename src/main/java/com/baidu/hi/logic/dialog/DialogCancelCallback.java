package com.baidu.hi.logic.dialog;

/**
 * Told when a dialog is cancelled.
 */
public interface DialogCancelCallback {
    void onCancel();
}

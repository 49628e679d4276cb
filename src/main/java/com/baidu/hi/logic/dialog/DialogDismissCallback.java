package com.baidu.hi.logic.dialog;

/**
 * Told when a dialog is dismissed.
 */
public interface DialogDismissCallback {
    void onDismiss();
}

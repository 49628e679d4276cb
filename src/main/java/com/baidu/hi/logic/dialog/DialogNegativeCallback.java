package com.baidu.hi.logic.dialog;

/**
 * Told when a dialog is answered with its negative button.
 */
public interface DialogNegativeCallback {
    void onNegative();
}

package com.baidu.hi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baidu.hi.R;

/** The one "please wait" dialog of the app. */
@SuppressWarnings("deprecation")
public final class LoadingDialogUtil {
    private static ProgressDialog dialog;

    private LoadingDialogUtil() {
    }

    public static void show(Context context, String message) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** keyListener handles keys (e.g. back) while the dialog shows. */
    public static void show(Context context, DialogInterface.OnKeyListener keyListener) {
        show(context, context.getString(R.string.loading));
        dialog.setOnKeyListener(keyListener);
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window it belonged to is already gone
            }
            dialog = null;
        }
    }
}

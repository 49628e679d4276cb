// Stand-in for the maker's wallet SDK helper com.baidu.apollon.statusbar.StatusBarUtils.
package com.baidu.apollon.statusbar;

import android.content.Context;

public class StatusBarUtils {

    /** The platform's status_bar_height dimension, 0 when it has none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}

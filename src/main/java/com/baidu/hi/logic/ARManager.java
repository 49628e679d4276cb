package com.baidu.hi.logic;

import android.content.Context;
import android.widget.Toast;

import com.baidu.hi.R;

/**
 * The AR scan and AR red packets that web apps open. They need the maker's AR engine, which this
 * build does not carry: both tell the user the feature is not supported.
 */
public final class ARManager {

    private static final ARManager INSTANCE = new ARManager();

    private ARManager() {
    }

    public static ARManager getInstance() {
        return INSTANCE;
    }

    public void openARScan(Context context) {
        Toast.makeText(context, R.string.app_not_support, Toast.LENGTH_SHORT).show();
    }

    /** arKey: the red packet the AR scene hides. */
    public void openARMoney(Context context, String arKey) {
        Toast.makeText(context, R.string.app_not_support, Toast.LENGTH_SHORT).show();
    }
}

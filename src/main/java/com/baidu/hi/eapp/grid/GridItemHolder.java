/*
 * RecyclerView view holder for grid cells, built by create, which inflates the given layout
 * against the parent without attaching it. It derives two cell widths from the display width, a
 * quarter of it and the width divided by 3.5, and caches each in a static field shared by all
 * holders. It also exposes two fixed heights converted from dp.
 */
package com.baidu.hi.eapp.grid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.baidu.hi.utils.ToastUtil;

/**
 * 表格的ItemHolder
 */

public class GridItemHolder extends RecyclerView.ViewHolder {
    private final Context mContext;

    /**
     * Zero means not yet computed; once set, it is kept for the life of the process, even if the
     * display width changes.
     */
    private static int CHILD_SIZE = 0;

    private static int altChildSize = 0;

    private GridItemHolder(View itemView, Context context) {
        super(itemView);
        this.mContext = context;
    }

    public static GridItemHolder create(Context context, ViewGroup parent, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new GridItemHolder(view, context);
    }

    public int getChildSize() {
        if (CHILD_SIZE == 0) {
            WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (null != manager) {
                android.graphics.Point point = new android.graphics.Point();
                manager.getDefaultDisplay().getSize(point);
                // For a 1080 px wide display this gives 270; if the WindowManager is null the
                // value stays 0 and is computed on the next call.
                CHILD_SIZE = point.x / 4;
            }
        }
        return CHILD_SIZE;
    }

    public int getAltChildSize() {
        if (altChildSize == 0) {
            WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (null != manager) {
                android.graphics.Point point = new android.graphics.Point();
                manager.getDefaultDisplay().getSize(point);
                // For a 1080 px display, 1080 / 3.5 = 308.57, cast down to 308.
                altChildSize = (int) (point.x / 3.5);
            }
        }
        return altChildSize;
    }

    public static int getHeight() {
        return ToastUtil.dip2px(104.0F);
    }

    public static int getTallHeight() {
        return ToastUtil.dip2px(120.0F);
    }
}

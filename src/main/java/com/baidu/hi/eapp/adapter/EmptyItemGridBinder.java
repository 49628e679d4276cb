/*
 * Binds a placeholder grid cell. It sizes the cell to the holder's child width and the shared grid
 * height, then shows the new-item badge only while the stored new-app count is above zero.
 */
package com.baidu.hi.eapp.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.grid.GridItemHolder;

public class EmptyItemGridBinder<T> extends ItemBinder<T> {

    @Override
    public int getLayoutId() {
        return R.layout.eapp_empty_item_grid;
    }

    @Override
    public void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam) {
        holder.itemView.setLayoutParams(new AbsListView.LayoutParams(holder.getChildSize(), GridItemHolder.getHeight()));
        ImageView itemNewIcon = (ImageView) holder.itemView.findViewById(R.id.item_new_icon);
        // The count is read again on every bind; zero or a negative value hides the badge.
        if (PreferenceUtil.getEappNewCount() > 0) {
            itemNewIcon.setVisibility(View.VISIBLE);
        } else {
            itemNewIcon.setVisibility(View.GONE);
        }
    }

}

/*
 * Supplies the eapp_empty layout for a grid slot and binds nothing, so the inflated layout shows
 * unchanged.
 */
package com.baidu.hi.eapp.adapter;

import com.baidu.hi.R;
import com.baidu.hi.eapp.grid.GridItemHolder;

public class EmptyBinder<T> extends ItemBinder<T> {

    @Override
    public int getLayoutId() {
        return R.layout.eapp_empty;
    }

    @Override
    public void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam) {

    }

}

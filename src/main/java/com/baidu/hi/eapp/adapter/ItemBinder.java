/*
 * Contract for grid cell binders: a layout id to inflate and a bindView that fills it per item.
 */
package com.baidu.hi.eapp.adapter;

import com.baidu.hi.eapp.grid.GridItemHolder;

public abstract class ItemBinder<T> {

    public abstract void bindView(GridItemHolder holder, T item, int position, int state, boolean isMyTeam);

    public abstract int getLayoutId();
}

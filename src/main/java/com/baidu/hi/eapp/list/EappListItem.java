package com.baidu.hi.eapp.list;

/** A row of the app centre list: an app (view type 1) or a category title (view type 2). */
public abstract class EappListItem implements Cloneable {

    public abstract int getViewType();

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

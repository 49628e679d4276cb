package com.baidu.hi.adapter;

public abstract class SectionListAdapter<T> extends android.widget.BaseAdapter {
}

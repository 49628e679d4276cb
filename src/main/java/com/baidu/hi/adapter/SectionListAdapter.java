package com.baidu.hi.adapter;

// CORE-DATA skeleton
public abstract class SectionListAdapter<T> extends android.widget.BaseAdapter {
}

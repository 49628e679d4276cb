package com.baidu.hi.widget;

// CORE-DATA skeleton
public class SimpleListFragment extends android.support.v4.app.Fragment {
}

package com.baidu.hi.widget;

public class SimpleListFragment extends android.support.v4.app.Fragment {
}

package com.baidu.hi.widget;

/**
 * A fragment showing a list with an empty text: the support library's list fragment.
 */
public class SimpleListFragment extends android.support.v4.app.ListFragment {
}

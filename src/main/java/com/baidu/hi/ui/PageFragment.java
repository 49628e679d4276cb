package com.baidu.hi.ui;

import android.support.v4.app.Fragment;

/**
 * A page of a pager of fragments.
 */
public class PageFragment extends Fragment {
}

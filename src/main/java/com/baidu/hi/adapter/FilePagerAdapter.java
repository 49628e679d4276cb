/*
 * Feeds a fixed array of PageFragment pages to a ViewPager; a null array becomes an empty one, so
 * getCount returns 0. Because destroyItem does nothing, a page's fragment stays attached even
 * after it scrolls far off-screen.
 */
package com.baidu.hi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.baidu.hi.ui.PageFragment;

public class FilePagerAdapter extends FragmentPagerAdapter {

    private final PageFragment[] fragments;

    public FilePagerAdapter(FragmentManager fm, PageFragment[] fragments) {
        super(fm);
        this.fragments = fragments == null ? new PageFragment[0] : fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // pages are kept, nothing to destroy
    }
}

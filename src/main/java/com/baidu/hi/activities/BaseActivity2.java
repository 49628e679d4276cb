package com.baidu.hi.activities;

import com.baidu.hi.ui.AdapterChangeListener;

/**
 * A select screen whose list adapters load their rows in the background and call finish() on it
 * when a load is done; the pickers hand the adapters small BaseActivity2 objects that override
 * finish() to take the loaded rows in. As an AdapterChangeListener it ignores the adapters'
 * change reports unless a screen overrides notifyAdapterDataSetChanged.
 */
public class BaseActivity2 extends SelectActivity implements AdapterChangeListener {

    @Override
    public void notifyAdapterDataSetChanged(int adapterType, int dataSize) {
    }
}

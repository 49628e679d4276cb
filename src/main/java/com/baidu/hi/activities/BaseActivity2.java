package com.baidu.hi.activities;

/**
 * Told by a list adapter that its rows have been loaded in the background: the adapter calls
 * finish(). The pickers hand the adapters BaseActivity2 objects whose finish() takes the loaded
 * rows in.
 */
public class BaseActivity2 {

    public void finish() {
    }
}

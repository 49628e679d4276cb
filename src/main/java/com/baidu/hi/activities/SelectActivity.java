package com.baidu.hi.activities;

import android.app.Activity;
import android.util.SparseArray;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.share.SelectCallback;

import java.util.List;

/**
 * A screen that opens the select screens (contacts, conversations, phone numbers) and is told
 * through its callback what was picked there, with the select screens still open.
 */
public class SelectActivity extends BaseActivity {

    private SelectCallback selectCallback;

    public SelectCallback getSelectCallback() {
        return selectCallback;
    }

    public void setSelectCallback(SelectCallback<?> selectCallback) {
        this.selectCallback = selectCallback;
    }

    /** Picked ids by chat type; null when the selection was cancelled. */
    @SuppressWarnings("unchecked")
    public void onSelectFinish(Activity[] activities, SparseArray<List<Long>> selected) {
        if (selectCallback != null) {
            selectCallback.onSelectFinish(activities, selected);
        }
    }

    /** Picked phone numbers by kind. */
    @SuppressWarnings("unchecked")
    public void onSelectPhoneNumFinish(Activity[] activities, SparseArray<List<String>> numbers) {
        if (selectCallback != null) {
            selectCallback.onSelectFinish(activities, numbers);
        }
    }
}

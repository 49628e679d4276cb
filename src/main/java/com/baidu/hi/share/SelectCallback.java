package com.baidu.hi.share;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

/**
 * Told what the user picked on the select screens, which travel with it in their intents: the
 * selected ids by chat type, and the select screens still open.
 */
public interface SelectCallback<T> extends Parcelable {

    void onSelectFinish(Activity[] activities, SparseArray<List<T>> selected);
}

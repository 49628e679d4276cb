package com.baidu.hi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** State of the multi-target picker (share/forward), shared by its screens. */
public final class MultiSelectHelper {
    private static final String PREFS = "multi_select";
    private static final String KEY_RECENT = "recent_targets";
    private static final int RECENT_MAX = 10;

    /** Times the "too many targets" tip was shown. */
    public static int limitTipCount;
    /** Times the selection tip was shown. */
    public static int tipShownCount;
    /** 1 while the share's draft is being confirmed. */
    public static int draftState;
    /** Where the picker was opened from. */
    public static int selectSource;

    /** The selection kept when the picker is left, keyed by chat type. */
    private static SparseArray<List<Long>> selected;

    private MultiSelectHelper() {
    }

    /** Keeps the picker's selection; clearOld drops what was kept before. */
    public static synchronized void saveSelected(SparseArray<List<Long>> ids, boolean clearOld) {
        if (clearOld || selected == null) {
            selected = new SparseArray<>();
        }
        for (int i = 0; ids != null && i < ids.size(); i++) {
            selected.put(ids.keyAt(i), new ArrayList<>(ids.valueAt(i)));
        }
    }

    /** Puts the chosen targets ("type:id", newest first) at the head of the stored recent targets. */
    public static synchronized void saveRecentSelected(SparseArray<List<Long>> ids) {
        SharedPreferences sp = HiApplication.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> recent = new LinkedHashSet<>();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            for (Long id : ids.valueAt(i)) {
                recent.add(ids.keyAt(i) + ":" + id);
            }
        }
        for (String old : sp.getString(KEY_RECENT, "").split(",")) {
            if (!old.isEmpty()) {
                recent.add(old);
            }
        }
        List<String> list = new ArrayList<>(recent);
        sp.edit().putString(KEY_RECENT, android.text.TextUtils.join(",", list.subList(0, Math.min(RECENT_MAX, list.size())))).apply();
    }
}

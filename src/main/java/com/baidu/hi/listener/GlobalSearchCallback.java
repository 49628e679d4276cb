package com.baidu.hi.listener;

import android.util.SparseArray;

import com.baidu.hi.utils.UnifiedSearchReport;

import java.util.HashMap;

/**
 * Receives the results of a global search, keyed by result type.
 */
public interface GlobalSearchCallback {

    /** The search for query starts. */
    void setQuery(String query);

    void onGlobalSearchResult(String type, String query, SparseArray<HashMap<String, String>> result);

    /** Results that come with the search's report process. */
    void onGlobalSearchFinish(String type, String query, SparseArray<HashMap<String, String>> result,
                              UnifiedSearchReport.SearchProcess process);
}

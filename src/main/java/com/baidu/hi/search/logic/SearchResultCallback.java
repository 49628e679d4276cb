package com.baidu.hi.search.logic;

import java.util.List;

/** The end of a server search: the results of one page, or why there are none. */
public interface SearchResultCallback<T> {

    void onSearchSuccess(String query, List<T> results, int page, int total);

    /** errCode: the HTTP or search error code (444: nothing found); detail: a message string id or error number. */
    void onSearchFailed(String query, int errCode, int detail, int page, int total);
}

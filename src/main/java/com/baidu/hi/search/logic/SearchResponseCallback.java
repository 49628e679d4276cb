package com.baidu.hi.search.logic;

import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

/**
 * Receives the outcome of a search request: the raw body, the parsed search data, or a status and
 * error number.
 */
interface SearchResponseCallback {

    void onSuccess(String statusCode, String response);

    void onDataResult(String statusCode, SearchDataJsonEntity searchDataJsonEntity);

    void onFailure(int statusCode, int errNo);
}

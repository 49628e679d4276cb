/*
 * Sends staff ("corpuser") searches to the search service through SearchRequestManager's default
 * URL and turns the hits into staff results with HighlightUtil. The two short search methods fix
 * page 1 and ten results and differ only in whether the basic query type is asked for. Each search
 * stores Constant.SEARCH_URL in requestUrl so cancelRequest can cancel it through
 * AsyncHttpClientManager. buildParams flattens a staff hit into the map that staff rows read.
 */
package com.baidu.hi.search.logic;

import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.json.CorpuserSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * 员工搜索
 */

public class StaffSearcher {
    private static volatile StaffSearcher instance = null;
    /**
     * Shared by every caller of the singleton; set by each search and cleared by cancelRequest.
     */
    private String requestUrl = null;

    public static StaffSearcher getInstance() {
        synchronized (StaffSearcher.class) {
            if (instance == null) {
                instance = new StaffSearcher();
            }
        }
        return instance;
    }

    private StaffSearcher() {
    }

    public void search(String keyword, SearchResultCallback callback) {
        search(keyword, 1, 10, callback, true);
    }

    public void searchBasic(String keyword, SearchResultCallback callback) {
        search(keyword, 1, 10, callback, false);
    }

    public void search(final String keyword, final int page, int pageSize, final SearchResultCallback callback,
                       boolean complete) {
        Map<String, String> map = SearchParams.createCommonParams();
        map.put("q", keyword);
        map.put("type", "corpuser");
        map.put("page", String.valueOf(page));
        map.put("pageSize", String.valueOf(pageSize));

        // A non-empty Constant.SEARCH_QT is written afterwards, so it replaces "basic" even for
        // searchBasic.
        if (!complete) {
            map.put("qt", "basic");
        }

        if (!TextUtils.isEmpty(Constant.SEARCH_QT)) {
            map.put("qt", Constant.SEARCH_QT);
        }

        // Stored before the request goes out, so cancelRequest can act on it right away.
        requestUrl = Constant.SEARCH_URL;
        SearchRequestManager.getInstance().requestWithDefaultUrl(map, new SearchResponseCallback() {
            @Override
            public void onDataResult(String statusCode, SearchDataJsonEntity searchDataJsonEntity) {
                // A missing corpuser section is reported as 444 with the no-result message;
                // otherwise page and total come from the server.
                if (searchDataJsonEntity.getCorpEntity() == null) {
                    callback.onSearchFailed(keyword, 444, R.string.search_no_result_fail, page, 0);
                } else {
                    CorpuserSearchJsonEntity corpEntity = searchDataJsonEntity.getCorpEntity();
                    callback.onSearchSuccess(statusCode, HighlightUtil.toStaffResults(corpEntity.getItemsEntities()), corpEntity.getPage(),
                        corpEntity.getTotal());
                }
            }

            @Override
            public void onFailure(int statusCode, int errNo) {
                callback.onSearchFailed(keyword, statusCode, errNo, page, 0);
            }

            @Override
            public void onSuccess(String statusCode, String response) {
            }
        });
    }

    public void cancelRequest() {
        // Clearing the field makes a second cancel do nothing until the next search.
        if (requestUrl != null) {
            AsyncHttpClientManager.getInstance().cancelCall(requestUrl);
            requestUrl = null;
        }
    }

    /**
     * 通过keywords与传入的searchJsonEntity构建searchData对象
     * @param searchJsonEntity 搜索返回实体
     * @param keywords 搜索关键字
     * @return 搜索对象
     */
    public HashMap<String, String> buildParams(ContactEntity searchJsonEntity, String keywords) {
        // "name", "dept" and "headUrl" are the keys StaffViewHolder reads; "uid" is always present
        // because it is converted with String.valueOf.
        HashMap<String, String> searchData = new HashMap<String, String>();
        searchData.put("name", searchJsonEntity.getName());
        searchData.put("dept", searchJsonEntity.getDept());
        searchData.put("email", searchJsonEntity.getEmail());
        searchData.put("hi", searchJsonEntity.getHi());
        searchData.put("mobile", searchJsonEntity.getMobile());
        searchData.put("phone", searchJsonEntity.getPhone());
        searchData.put("seatNumber", searchJsonEntity.getSeatNumber());
        searchData.put("username", searchJsonEntity.getUserName());
        searchData.put("uid", String.valueOf(searchJsonEntity.getUid()));
        searchData.put("headUrl", searchJsonEntity.getHeadUrl());
        searchData.put("match_keywords", keywords);
        searchData.put("match_TYPE", "type_staffs");

        return searchData;
    }
}

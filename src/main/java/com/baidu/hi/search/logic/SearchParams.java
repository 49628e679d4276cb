package com.baidu.hi.search.logic;

import com.baidu.hi.common.AccountManager;

import java.util.HashMap;
import java.util.Map;

/** The parameters every search request carries: who asks, from which corp and client. */
public final class SearchParams {

    private SearchParams() {
    }

    public static Map<String, String> createCommonParams() {
        Map<String, String> map = new HashMap<>();
        map.put("uid", String.valueOf(AccountManager.getInstance().getCurrentImid()));
        map.put("corpid", String.valueOf(AccountManager.getInstance().getCorpId()));
        map.put("from", "android");
        map.put("ie", "utf-8");
        return map;
    }
}

package com.baidu.hi.loader;

import com.baidu.hi.listener.LoadRequest;

/**
 * Searches the public accounts (params: the query and page).
 */
public class PublicAccountSearchLoader extends LoadRequest {

    @Override
    protected String getMethod() {
        return "search_public_account";
    }
}

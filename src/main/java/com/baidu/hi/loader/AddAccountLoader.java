package com.baidu.hi.loader;

import com.baidu.hi.listener.LoadRequest;

/**
 * Follows a public account (params: puid).
 */
public class AddAccountLoader extends LoadRequest {

    @Override
    protected String getMethod() {
        return "add_public_account";
    }
}

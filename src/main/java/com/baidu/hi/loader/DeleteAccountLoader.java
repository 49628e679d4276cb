package com.baidu.hi.loader;

import com.baidu.hi.listener.LoadRequest;

/**
 * Unfollows a public account (params: puid).
 */
public class DeleteAccountLoader extends LoadRequest {

    @Override
    protected String getMethod() {
        return "delete_public_account";
    }
}

package com.baidu.hi.loader;

import com.baidu.hi.listener.LoadRequest;

/**
 * Sets whether a public account's messages are received (params: puid, type).
 */
public class BlockSchemeLoader extends LoadRequest {

    @Override
    protected String getMethod() {
        return "set_block_of_public_account";
    }
}

/*
 * Requests app/public through EappHttp, converts each entry of the answer to an EappEntity with
 * fastjson, and puts them one by one into EappAgentRepository.
 */
package com.baidu.hi.publicapp;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappHttp;

/** Loads the public apps (open to every user, of no corp) into the app list. */
public final class PublicEappLoader {

    private static final PublicEappLoader INSTANCE = new PublicEappLoader();

    private PublicEappLoader() {
    }

    public static PublicEappLoader getInstance() {
        return INSTANCE;
    }

    public void load() {
        EappHttp.get("app/public", new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                // Data of any other type, null included, is ignored and nothing is stored.
                if (data instanceof JSONArray) {
                    for (EappEntity app : ((JSONArray) data).toJavaList(EappEntity.class)) {
                        EappAgentRepository.getInstance().put(app);
                    }
                }
            }
        });
    }
}

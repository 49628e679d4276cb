package com.baidu.hi;

import com.alibaba.fastjson.JSON;

/**
 * The base of the app's plain data entities; toString shows the entity as JSON.
 */
public abstract class AppBaseEntity {

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

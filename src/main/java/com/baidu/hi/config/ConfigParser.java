package com.baidu.hi.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class ConfigParser {
    /** The root of the configuration text, or null when it is not JSON. */
    public ConfigNode parse(String json) {
        try {
            return new ConfigNode(JSON.parse(json));
        } catch (JSONException e) {
            return null;
        }
    }
}

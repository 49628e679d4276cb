/*
 * Converts between flat JSON objects and string maps with fastjson, storing each value as its
 * String.valueOf text.
 */
package com.baidu.hi.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class MapJsonUtil {
    private MapJsonUtil() {
    }

    /** A flat JSON object as a string map; unreadable text gives an empty map. */
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject obj = JSON.parseObject(json);
            if (obj != null) {
                for (Map.Entry<String, Object> e : obj.entrySet()) {
                    // A JSON null stays a null map value rather than the text "null"; a number
                    // such as 5 is stored as "5".
                    map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        } catch (RuntimeException e) {
            // A parse error leaves the map empty, and the input is logged for tracing.
            LogUtil.w("MapJsonUtil", "not a JSON object: " + json);
        }
        return map;
    }

    public static String mapToJson(Map<String, String> map) {
        return JSON.toJSONString(map);
    }
}

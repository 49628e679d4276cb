package com.baidu.hi.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One value of the dynamic configuration (JSON): an object, an array or a plain value. */
public class ConfigNode {
    private final Object value;

    ConfigNode(Object value) {
        this.value = value;
    }

    /** The configuration is an object. */
    public boolean isValid() {
        return value instanceof JSONObject;
    }

    public ConfigNode getChild(String key) {
        Object child = value instanceof JSONObject ? ((JSONObject) value).get(key) : null;
        return child == null ? null : new ConfigNode(child);
    }

    /** The elements of an array value; none for any other value. */
    public List<ConfigNode> getChildren() {
        if (!(value instanceof JSONArray)) {
            return Collections.emptyList();
        }
        List<ConfigNode> list = new ArrayList<>();
        for (Object o : (JSONArray) value) {
            list.add(new ConfigNode(o));
        }
        return list;
    }

    public String getText() {
        return value == null ? null : value.toString();
    }

    public String getString(String key) {
        ConfigNode child = getChild(key);
        return child == null ? null : child.getText();
    }

    /** 0 when the key is missing; a value that is not a number throws NumberFormatException. */
    public int getInt(String key) {
        String s = getString(key);
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    public long getLong(String key) {
        String s = getString(key);
        return s == null ? 0L : Long.parseLong(s.trim());
    }

    @Override
    public String toString() {
        return getText();
    }
}

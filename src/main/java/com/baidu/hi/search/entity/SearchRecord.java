/*
 * Represents one saved search record with an id, key, title, a string-to-string parameter map and
 * a timestamp. Parameters can come in as JSON, which MapJsonUtil turns into a map, and
 * getParamsJson turns the map back into JSON. The map is the form held in memory, and JSON is the
 * form used for exchange.
 */
package com.baidu.hi.search.entity;

import android.support.annotation.NonNull;

import com.baidu.hi.utils.MapJsonUtil;

import java.util.HashMap;

/**
 * 搜索记录
 */
public class SearchRecord {

    /**
     * 描述id
     */
    private long id;
    /**
     * key标识
     */
    private String key;
    /**
     * 标题
     */
    private String title;
    /**
     * 内容
     */
    private HashMap<String, String> params;
    /**
     * 时间
     */
    private long time;

    private SearchRecord() {
    }

    public SearchRecord(long id, @NonNull String key, @NonNull String title, @NonNull String paramsJson, long time) {
        this(id, key, title, MapJsonUtil.jsonToMap(paramsJson), time);
    }

    public SearchRecord(long id, @NonNull String key, @NonNull String title, @NonNull HashMap<String, String> params, long time) {
        this.id = id;
        this.key = key;
        this.title = title;
        // Copies the map so later changes to the caller's map don't reach this record, and
        // setParams does the same. getParams returns this internal copy itself, so changes made
        // through it do alter the record.
        this.params = new HashMap<>(params);
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = new HashMap<>(params);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getParamsJson() {
        return MapJsonUtil.mapToJson(params);
    }

}

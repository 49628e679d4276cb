/*
 * An event that carries a SearchRecord as it stands after an update. The reference is final, so
 * each update is published as a new event.
 */
package com.baidu.hi.search.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.search.entity.SearchRecord;

/**
 * 全局搜索记录更新事件
 */
public class GlobalSearchRecordUpdateEvent extends BaseEvent {

    private final SearchRecord record;

    /**
     * 全局搜索记录更新事件
     * @param record 事件更新后的最新记录
     */
    public GlobalSearchRecordUpdateEvent(SearchRecord record) {
        this.record = record;
    }

    /**
     * 获取最新的更新记录
     * @return searchRecord
     */
    public SearchRecord getRecord() {
        return record;
    }

}

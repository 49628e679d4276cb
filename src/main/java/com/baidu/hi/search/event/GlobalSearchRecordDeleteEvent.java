/*
 * An event that carries the SearchRecord deleted from global search history. The record is fixed
 * when the event is built and is null if null was passed.
 */
package com.baidu.hi.search.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.search.entity.SearchRecord;

/**
 * 全局搜索记录删除事件
 */
public class GlobalSearchRecordDeleteEvent extends BaseEvent {

    private final SearchRecord mRecord;

    /**
     * 创建一个记录删除事件
     * @param record 事件的记录
     */
    public GlobalSearchRecordDeleteEvent(SearchRecord record) {
        this.mRecord = record;
    }

    /**
     * 获取当前事件对应的删除记录
     * @return searchRecord
     */
    public SearchRecord getRecord() {
        return mRecord;
    }
}

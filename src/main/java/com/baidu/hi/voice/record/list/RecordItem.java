package com.baidu.hi.voice.record.list;

import com.baidu.hi.widget.showcase.TimeFormatter;

/**
 * A row of the call history list: the entry and its time line ("time (count)" when several calls
 * share the entry).
 */
public class RecordItem {

    private final RecordEntry entry;
    private final String info;

    RecordItem(RecordEntry entry, int count) {
        this.entry = entry;
        final String time = TimeFormatter.formatTime(entry.getRecord().getBeginTime());
        this.info = count > 1 ? time + " (" + count + ")" : time;
    }

    public RecordEntry getEntry() {
        return entry;
    }

    public String getInfo() {
        return info;
    }
}

/*
 * Holds four int fields for a call-record report, each -1 until set and each tagged with a
 * matching marker annotation. The annotations declare no members or retention, so they only pair
 * each setter and getter with its field.
 */
package com.baidu.hi.voice.record.report;

/**
 * 通话记录上报
 */

public class RecordReportEntity {

    /**
     * A value of -1 marks a field that was never set.
     */
    @RecordReportEntry
    private int entry = -1;

    @RecordReportOpt
    private int opt = -1;

    @RecordReportOptParam
    private int optParam = -1;

    @RecordReportExtOpt
    private int extOpt = -1;

    @interface RecordReportEntry {
    }

    @interface RecordReportOpt {
    }

    @interface RecordReportOptParam {
    }

    @interface RecordReportExtOpt {
    }

    public void setEntry(@RecordReportEntry int entry) {
        this.entry = entry;
    }

    public void setOpt(@RecordReportOpt int opt) {
        this.opt = opt;
    }

    public void setOptParam(@RecordReportOptParam int optParam) {
        this.optParam = optParam;
    }

    public void setExtOpt(@RecordReportExtOpt int extOpt) {
        this.extOpt = extOpt;
    }

    @RecordReportEntry
    public int getEntry() {
        return entry;
    }

    @RecordReportOpt
    public int getOpt() {
        return opt;
    }

    @RecordReportOptParam
    public int getOptParam() {
        return optParam;
    }

    @RecordReportExtOpt
    public int getExtOpt() {
        return extOpt;
    }
}

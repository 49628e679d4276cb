package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ShareNoteEntity {

    public String summaryText;

    public String getSummaryText() {
        return summaryText;
    }
}

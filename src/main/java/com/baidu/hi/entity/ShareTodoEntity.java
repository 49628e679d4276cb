package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ShareTodoEntity {

    public String summaryText;

    public String getSummaryText() {
        return summaryText;
    }
}

package com.baidu.hi.entity;

// CORE-DATA skeleton
public class PublicAccountProfile {

    public String items;

    public String getItems() {
        return items;
    }
}

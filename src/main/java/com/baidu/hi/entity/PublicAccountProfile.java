package com.baidu.hi.entity;

public class PublicAccountProfile {

    public String items;

    public String getItems() {
        return items;
    }
}

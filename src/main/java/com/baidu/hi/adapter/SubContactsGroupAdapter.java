package com.baidu.hi.adapter;

public class SubContactsGroupAdapter {
}

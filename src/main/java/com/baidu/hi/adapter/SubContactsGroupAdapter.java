package com.baidu.hi.adapter;

// CORE-DATA skeleton
public class SubContactsGroupAdapter {
}

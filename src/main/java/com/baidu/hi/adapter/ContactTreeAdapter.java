package com.baidu.hi.adapter;

public class ContactTreeAdapter {
}

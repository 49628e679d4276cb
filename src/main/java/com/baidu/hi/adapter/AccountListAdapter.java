package com.baidu.hi.adapter;

public class AccountListAdapter {
}

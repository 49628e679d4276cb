package com.baidu.hi.adapter;

public class FriendListAdapter {
}

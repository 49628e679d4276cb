package com.baidu.hi.adapter;

public class ConversationListAdapter2 {
}

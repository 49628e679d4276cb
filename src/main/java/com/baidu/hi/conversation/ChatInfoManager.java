package com.baidu.hi.conversation;

public class ChatInfoManager {
}

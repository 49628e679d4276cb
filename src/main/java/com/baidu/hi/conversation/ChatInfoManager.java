package com.baidu.hi.conversation;

// CORE-DATA skeleton
public class ChatInfoManager {
}

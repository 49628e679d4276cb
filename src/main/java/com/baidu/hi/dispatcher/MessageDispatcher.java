package com.baidu.hi.dispatcher;

// CORE-DATA skeleton
public class MessageDispatcher {
}

package com.baidu.hi.dispatcher;

public class MessageDispatcher {
}

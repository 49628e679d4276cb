package com.baidu.hi.widget;

// CORE-DATA skeleton
public class ChatViewState {
}

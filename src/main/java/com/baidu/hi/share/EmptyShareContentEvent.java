package com.baidu.hi.share;

// CORE-DATA skeleton
public class EmptyShareContentEvent {
}

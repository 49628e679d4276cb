package com.baidu.hi.share;

// CORE-DATA skeleton
public enum ContentType {
}

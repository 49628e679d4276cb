package com.baidu.hi.share;

// CORE-DATA skeleton
public interface SelectCallback<T> {
}

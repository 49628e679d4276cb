package com.baidu.hi.cache.callback;

// CORE-DATA skeleton
public interface ImageResponse {
}

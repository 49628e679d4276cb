package com.baidu.hi.cache.request;

// CORE-DATA skeleton
public class ImageRequest2 {
}

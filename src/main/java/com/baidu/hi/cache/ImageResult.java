package com.baidu.hi.cache;

// CORE-DATA skeleton
public class ImageResult {
}

package com.baidu.hi.listener;

// CORE-DATA skeleton
public interface UploadImageListener {
}

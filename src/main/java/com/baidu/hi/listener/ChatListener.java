package com.baidu.hi.listener;

public interface ChatListener {
}
